/*
 * Runs tests with Mockito's JUnit runner, but hands it the class returned by
 * ParametrizedClassGenerator.createParametrizedClass in place of the annotated test class.
 */
package com.branovia.utils.test.runners;

import com.branovia.utils.test.utils.ParametrizedClassGenerator;

import java.lang.reflect.InvocationTargetException;

import org.mockito.junit.MockitoJUnitRunner;

public final class ParametrizedMockitoRunner extends MockitoJUnitRunner{

   public ParametrizedMockitoRunner (final Class<?> testClass  ) throws InvocationTargetException {
      super(ParametrizedClassGenerator.createParametrizedClass(testClass));
   }

}
