package com.branovia.utils.test.utils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.implementation.MethodCall;

import org.junit.Rule;
import org.junit.AssumptionViolatedException;
import org.junit.Test;
import org.junit.rules.MethodRule;
import org.junit.runners.Parameterized;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestClass;

/**
 * Lets a test class take JUnit's {@link Parameterized} parameters while it runs under another
 * runner (plain, Spring or Mockito). The class names its parameter rows with a public static
 * {@link Parameterized.Parameters} method (a collection of Object[], or of single values) and
 * receives them in public {@link Parameterized.Parameter} fields, as with the Parameterized runner.
 * <p>
 * The generated class is a subclass of the test class in its package. It holds, for every
 * {@link Test} method {@code m} and every row {@code i}, a test method {@code m_i} calling
 * {@code m}. A rule sets the fields of row {@code i} before the {@code @Before} methods of
 * {@code m_i} run, and reports {@code m} itself, which has no row, as skipped. A class without a
 * Parameters method is returned as it is.
 */
public final class ParametrizedClassGenerator {

    private static final String ROW_SEPARATOR = "_";

    /**
     * A class is defined once: runners may be built more than once for one test class.
     */
    private static final Map<Class<?>, Class<?>> GENERATED = new ConcurrentHashMap<>();

    private ParametrizedClassGenerator() {
    }

    public static Class<?> createParametrizedClass(final Class<?> testClass) {
        return GENERATED.computeIfAbsent(testClass, ParametrizedClassGenerator::generate);
    }

    private static Class<?> generate(final Class<?> testClass) {
        final TestClass junitTestClass = new TestClass(testClass);
        final List<FrameworkMethod> parametersMethods = junitTestClass.getAnnotatedMethods(Parameterized.Parameters.class);
        if (parametersMethods.isEmpty()) {
            return testClass;
        }
        final List<Object[]> rows = readRows(parametersMethods.get(0));

        DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(testClass)
                .name(testClass.getName() + "$Parametrized")
                .defineMethod("parametersRule", MethodRule.class, Visibility.PUBLIC)
                .intercept(FixedValue.reference(new ParametersRule(rows, parameterFields(testClass))))
                .annotateMethod(AnnotationDescription.Builder.ofType(Rule.class).build());

        for (final FrameworkMethod testMethod : junitTestClass.getAnnotatedMethods(Test.class)) {
            final Method method = testMethod.getMethod();
            for (int row = 0; row < rows.size(); row++) {
                builder = builder.defineMethod(method.getName() + ROW_SEPARATOR + row, void.class, Visibility.PUBLIC)
                        .throwing(Throwable.class)
                        .intercept(MethodCall.invoke(method).onSuper())
                        .annotateMethod(method.getAnnotation(Test.class));
            }
        }

        try {
            return builder.make()
                    .load(testClass.getClassLoader(),
                            ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(testClass, MethodHandles.lookup())))
                    .getLoaded();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot define a class in the package of " + testClass.getName(), e);
        }
    }

    private static List<Object[]> readRows(final FrameworkMethod parametersMethod) {
        final Object parameters;
        try {
            parametersMethod.getMethod().setAccessible(true);
            parameters = parametersMethod.invokeExplosively(null);
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot read the parameters of " + parametersMethod.getName(), t);
        }
        final Iterable<?> values = parameters instanceof Object[] ? Arrays.asList((Object[]) parameters) : (Iterable<?>) parameters;
        final List<Object[]> rows = new ArrayList<>();
        for (Object value : values) {
            rows.add(value instanceof Object[] ? (Object[]) value : new Object[] {value});
        }
        return rows;
    }

    private static List<Field> parameterFields(final Class<?> testClass) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> type = testClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Parameterized.Parameter.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return Collections.unmodifiableList(fields);
    }

    /**
     * Sets the parameter fields of the row that the running method's name ends with; a test method
     * of the test class itself is skipped.
     */
    public static final class ParametersRule implements MethodRule {
        private final List<Object[]> rows;
        private final List<Field> fields;

        ParametersRule(final List<Object[]> rows, final List<Field> fields) {
            this.rows = rows;
            this.fields = fields;
        }

        @Override
        public Statement apply(final Statement base, final FrameworkMethod method, final Object target) {
            if (method.getMethod().getDeclaringClass() != target.getClass()) {
                return new Statement() {
                    @Override
                    public void evaluate() {
                        throw new AssumptionViolatedException("runs once per parameter row");
                    }
                };
            }
            final String name = method.getName();
            final int row = Integer.parseInt(name.substring(name.lastIndexOf(ROW_SEPARATOR) + 1));
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    for (Field field : fields) {
                        field.set(target, rows.get(row)[field.getAnnotation(Parameterized.Parameter.class).value()]);
                    }
                    base.evaluate();
                }
            };
        }
    }
}
