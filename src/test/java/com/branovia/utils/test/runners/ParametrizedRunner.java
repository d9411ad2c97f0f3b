/*
 * Runs tests with the plain JUnit 4 block runner over the class that
 * ParametrizedClassGenerator.createParametrizedClass derives from the given test class.
 */
package com.branovia.utils.test.runners;

import com.branovia.utils.test.utils.ParametrizedClassGenerator;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

public final class ParametrizedRunner extends BlockJUnit4ClassRunner {

    public ParametrizedRunner(final Class<?> testClass) throws InitializationError {
        super(ParametrizedClassGenerator.createParametrizedClass(testClass));
    }

}
