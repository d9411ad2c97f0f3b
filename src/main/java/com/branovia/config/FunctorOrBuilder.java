package com.branovia.config;

/**
 * Read access shared by {@link Functors.Functor} and its builder
 * (protobuf type {@code branovia.functors.Functor}).
 */
public interface FunctorOrBuilder extends com.google.protobuf.MessageOrBuilder {

  // required .branovia.functors.Functor.OperatorType operation = 1;
  boolean hasOperation();

  Functors.Functor.OperatorType getOperation();

  // repeated .branovia.functors.Functor.Operand operands = 2;
  java.util.List<Functors.Functor.Operand> getOperandsList();

  Functors.Functor.Operand getOperands(int index);

  int getOperandsCount();

  java.util.List<? extends Functors.Functor.OperandOrBuilder> getOperandsOrBuilderList();

  Functors.Functor.OperandOrBuilder getOperandsOrBuilder(int index);
}
