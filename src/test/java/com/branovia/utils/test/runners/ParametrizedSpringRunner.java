/*
 * Runs tests with Spring's JUnit 4 runner, so the Spring test context applies, over the class that
 * ParametrizedClassGenerator.createParametrizedClass returns for the given test class.
 */
package com.branovia.utils.test.runners;

import com.branovia.utils.test.utils.ParametrizedClassGenerator;

import org.junit.runners.model.InitializationError;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

public final class ParametrizedSpringRunner extends SpringJUnit4ClassRunner {

    public ParametrizedSpringRunner(final Class<?> testClass) throws InitializationError {
        super(ParametrizedClassGenerator.createParametrizedClass(testClass));
    }

}
