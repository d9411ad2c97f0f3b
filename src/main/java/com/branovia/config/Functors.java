/*
 * Defines the protocol buffer message types for a recursive expression tree. A Functor holds a
 * required OperatorType code and an ordered list of Operands, and each Operand may carry a Variant
 * value, a nested Functor, or both. Reading goes through each type's static PARSER, which runs a
 * private stream constructor that loops over wire tags, keeps unrecognized fields and freezes
 * lists when it finishes. Writing goes through Builders, whose buildPartial copies values and
 * presence bits into a new message; build also checks required fields. The outer static
 * initializer builds every descriptor and reflection table once, from an embedded schema that
 * depends on VariantClass.
 */
package com.branovia.config;

public final class Functors {
  /**
   * Holds only static members and nested types, so the private constructor keeps it from being
   * instantiated.
   */
  private Functors() {}
  /**
   * The body is empty, so callers can invoke it for every schema file the same way without
   * anything being added to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Protobuf type {@code branovia.functors.Functor}
   */
  public static final class Functor extends
      com.google.protobuf.GeneratedMessage
      implements FunctorOrBuilder {
    // Use Functor.newBuilder() to construct.
    private Functor(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      // The builder has already collected the field values; the superclass copies its shared
      // state, and buildPartial assigns the fields afterwards.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static initializer to create defaultInstance; it skips initFields, which
     * that initializer calls right after, so the fields are still set before first use.
     */
    private Functor(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * A single shared empty message, assigned once in the static block at the end of Functor.
     * Builder.mergeFrom compares against it by identity to skip merging it.
     */
    private static final Functor defaultInstance;
    public static Functor getDefaultInstance() {
      return defaultInstance;
    }
    
    public Functor getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Keeps fields this schema does not recognize, so that parsing and then writing a message does
     * not drop them.
     */
    private final com.google.protobuf.UnknownFieldSet unknownFields;
    @Override
    public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one field at a time until readTag returns 0 at end of input, or until
     * parseUnknownField reports an end-group tag. A tag is the field number shifted left three
     * bits, combined with the wire type: field 1 as a varint gives 1<<3|0 = 8, and field 2 as a
     * length-delimited message gives 2<<3|2 = 18.
     */
    private Functor(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      initFields();
      // Tracks, for this parse only, whether operands_ has been replaced by a fresh ArrayList.
      // initFields left the shared empty list in place, and that list cannot be added to.
      int mutable_bitField0_ = 0;
      com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Java picks a switch branch by value, not by position, so placing default before the
            // numbered cases does not change which tags reach it.
            default: {
              // Stores any field other than the two known tags in the local unknownFields builder.
              // A false return means an end-group tag was read, which ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              // readEnum returns the raw integer; valueOf maps only 1 through 25 to a constant and
              // returns null for any other value.
              int rawValue = input.readEnum();
              OperatorType value = OperatorType.valueOf(rawValue);
              // An out-of-range number such as 26 is kept as an unknown varint under field 1 and
              // is not dropped. The presence bit stays clear, so hasOperation is false and
              // isInitialized fails unless a valid value also appears. If several valid values
              // arrive, the last one wins.
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                // Sets the message's presence bit for operation. Here the instance field is used,
                // not the local mutable flags.
                bitField0_ |= 0x00000001;
                operation_ = value;
              }
              break;
            }
            case 18: {
              // The first operand on the wire allocates a private list. Later operands are
              // appended to it, so wire order becomes list order.
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                operands_ = new java.util.ArrayList<Operand>();
                mutable_bitField0_ |= 0x00000002;
              }
              // readMessage parses a length-delimited Operand, which may in turn parse a nested
              // Functor. The stream counts that nesting depth against its recursion limit.
              operands_.add(input.readMessage(Operand.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Attaches the partly filled message, so a caller such as Builder.mergeFrom can still
        // merge whatever was read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Wraps plain I/O failures so that callers of the parser see a single exception type that
        // carries the unfinished message.
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure. The list is wrapped read-only only if this parse
        // allocated it; otherwise operands_ is still the immutable empty list from initFields.
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          operands_ = java.util.Collections.unmodifiableList(operands_);
        }
        // Built in finally so the unfinished message attached to an exception also carries the
        // unknown fields read so far.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the static descriptor that the outer class's assigner stores when the outer class
     * initializes.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return Functors.internal_static_branovia_functors_Functor_descriptor;
    }
    
    /**
     * ensureFieldAccessorsInitialized binds the reflection accessors to this class and its Builder
     * on first use. The reflective get and set operations of the base class use these accessors.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Functors.internal_static_branovia_functors_Functor_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Functor.class, Functor.Builder.class);
    }
    
    /**
     * Every static parseFrom overload goes through this object. parsePartialFrom only runs the
     * stream constructor, while the library's parseFrom variants also reject messages whose
     * required operation is missing.
     */
    public static com.google.protobuf.Parser<Functor> PARSER =
        new com.google.protobuf.AbstractParser<Functor>() {
      public Functor parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new Functor(input, extensionRegistry);
      }
    };
    
    /**
     * Lets generic library code find the parser through an instance, without knowing the concrete
     * class.
     */
    @Override
    public com.google.protobuf.Parser<Functor> getParserForType() {
      return PARSER;
    }
    
    /**
     * Protobuf enum {@code branovia.functors.Functor.OperatorType}
     */
    public enum OperatorType
        implements com.google.protobuf.ProtocolMessageEnum {
      /**
       * <code>GETPARAM = 1;</code>
       */
      GETPARAM(0, 1),
      /**
       * <code>SETPARAM = 2;</code>
       */
      SETPARAM(1, 2),
      /**
       * <code>RESOLVEADDRESS = 3;</code>
       */
      RESOLVEADDRESS(2, 3),
      /**
       * <code>READINTEGER = 4;</code>
       */
      READINTEGER(3, 4),
      /**
       * <code>MEMCOPY = 5;</code>
       */
      MEMCOPY(4, 5),
      /**
       * <code>STRLEN = 6;</code>
       */
      STRLEN(5, 6),
      /**
       * <code>WCSLEN = 7;</code>
       */
      WCSLEN(6, 7),
      /**
       * <code>DEREFADDRESS = 8;</code>
       */
      DEREFADDRESS(7, 8),
      /**
       * <code>WRITEPOINTER = 9;</code>
       */
      WRITEPOINTER(8, 9),
      /**
       * <code>ARITHMETIC = 10;</code>
       */
      ARITHMETIC(9, 10),
      /**
       * <code>PUSHBUFFER = 11;</code>
       */
      PUSHBUFFER(10, 11),
      /**
       * <code>PUSHSTRING = 12;</code>
       */
      PUSHSTRING(11, 12),
      /**
       * <code>PUSHNUMBER = 13;</code>
       */
      PUSHNUMBER(12, 13),
      /**
       * <code>GETNEXTVARIANT = 14;</code>
       */
      GETNEXTVARIANT(13, 14),
      /**
       * <code>WALKREFS = 15;</code>
       */
      WALKREFS(14, 15),
      /**
       * <code>FORLOOP = 16;</code>
       */
      FORLOOP(15, 16),
      /**
       * <code>SETREGISTER = 17;</code>
       */
      SETREGISTER(16, 17),
      /**
       * <code>GETREGISTER = 18;</code>
       */
      GETREGISTER(17, 18),
      /**
       * <code>MULTISTRLEN = 19;</code>
       */
      MULTISTRLEN(18, 19),
      /**
       * <code>WHILELOOP = 20;</code>
       */
      WHILELOOP(19, 20),
      /**
       * <code>COMMA = 21;</code>
       */
      COMMA(20, 21),
      /**
       * <code>GETMETAFIELD = 22;</code>
       */
      GETMETAFIELD(21, 22),
      /**
       * <code>SETMETAFIELD = 23;</code>
       */
      SETMETAFIELD(22, 23),
      /**
       * <code>CAST = 24;</code>
       */
      CAST(23, 24),
      /**
       * <code>MAKEBUFFER = 25;</code>
       */
      MAKEBUFFER(24, 25),
      /**
       * Each constant above is built with (index, number): index is its zero-based position in the
       * descriptor's value list, and number is the value written on the wire. For example,
       * MAKEBUFFER(24, 25) sits at index 24 and is written as 25. In this enum, each index is its
       * number minus one.
       */
      ;
      
      /**
       * <code>GETPARAM = 1;</code>
       */
      public static final int GETPARAM_VALUE = 1;
      /**
       * <code>SETPARAM = 2;</code>
       */
      public static final int SETPARAM_VALUE = 2;
      /**
       * <code>RESOLVEADDRESS = 3;</code>
       */
      public static final int RESOLVEADDRESS_VALUE = 3;
      /**
       * <code>READINTEGER = 4;</code>
       */
      public static final int READINTEGER_VALUE = 4;
      /**
       * <code>MEMCOPY = 5;</code>
       */
      public static final int MEMCOPY_VALUE = 5;
      /**
       * <code>STRLEN = 6;</code>
       */
      public static final int STRLEN_VALUE = 6;
      /**
       * <code>WCSLEN = 7;</code>
       */
      public static final int WCSLEN_VALUE = 7;
      /**
       * <code>DEREFADDRESS = 8;</code>
       */
      public static final int DEREFADDRESS_VALUE = 8;
      /**
       * <code>WRITEPOINTER = 9;</code>
       */
      public static final int WRITEPOINTER_VALUE = 9;
      /**
       * <code>ARITHMETIC = 10;</code>
       */
      public static final int ARITHMETIC_VALUE = 10;
      /**
       * <code>PUSHBUFFER = 11;</code>
       */
      public static final int PUSHBUFFER_VALUE = 11;
      /**
       * <code>PUSHSTRING = 12;</code>
       */
      public static final int PUSHSTRING_VALUE = 12;
      /**
       * <code>PUSHNUMBER = 13;</code>
       */
      public static final int PUSHNUMBER_VALUE = 13;
      /**
       * <code>GETNEXTVARIANT = 14;</code>
       */
      public static final int GETNEXTVARIANT_VALUE = 14;
      /**
       * <code>WALKREFS = 15;</code>
       */
      public static final int WALKREFS_VALUE = 15;
      /**
       * <code>FORLOOP = 16;</code>
       */
      public static final int FORLOOP_VALUE = 16;
      /**
       * <code>SETREGISTER = 17;</code>
       */
      public static final int SETREGISTER_VALUE = 17;
      /**
       * <code>GETREGISTER = 18;</code>
       */
      public static final int GETREGISTER_VALUE = 18;
      /**
       * <code>MULTISTRLEN = 19;</code>
       */
      public static final int MULTISTRLEN_VALUE = 19;
      /**
       * <code>WHILELOOP = 20;</code>
       */
      public static final int WHILELOOP_VALUE = 20;
      /**
       * <code>COMMA = 21;</code>
       */
      public static final int COMMA_VALUE = 21;
      /**
       * <code>GETMETAFIELD = 22;</code>
       */
      public static final int GETMETAFIELD_VALUE = 22;
      /**
       * <code>SETMETAFIELD = 23;</code>
       */
      public static final int SETMETAFIELD_VALUE = 23;
      /**
       * <code>CAST = 24;</code>
       */
      public static final int CAST_VALUE = 24;
      /**
       * <code>MAKEBUFFER = 25;</code>
       */
      public static final int MAKEBUFFER_VALUE = 25;
      
      
      /**
       * Returns the wire number, not the position, so GETPARAM yields 1 and not 0.
       */
      public final int getNumber() { return value; }
      
      /**
       * Maps a wire number to its constant. Zero, negative numbers and anything above 25 return
       * null, so callers must handle null; the parsing constructor does this by moving the raw
       * value to unknown fields.
       */
      public static OperatorType valueOf(int value) {
        switch (value) {
          case 1: return GETPARAM;
          case 2: return SETPARAM;
          case 3: return RESOLVEADDRESS;
          case 4: return READINTEGER;
          case 5: return MEMCOPY;
          case 6: return STRLEN;
          case 7: return WCSLEN;
          case 8: return DEREFADDRESS;
          case 9: return WRITEPOINTER;
          case 10: return ARITHMETIC;
          case 11: return PUSHBUFFER;
          case 12: return PUSHSTRING;
          case 13: return PUSHNUMBER;
          case 14: return GETNEXTVARIANT;
          case 15: return WALKREFS;
          case 16: return FORLOOP;
          case 17: return SETREGISTER;
          case 18: return GETREGISTER;
          case 19: return MULTISTRLEN;
          case 20: return WHILELOOP;
          case 21: return COMMA;
          case 22: return GETMETAFIELD;
          case 23: return SETMETAFIELD;
          case 24: return CAST;
          case 25: return MAKEBUFFER;
          default: return null;
        }
      }
      
      public static com.google.protobuf.Internal.EnumLiteMap<OperatorType>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Delegates to valueOf(int), so lookups through this map give the same null for unknown
       * numbers.
       */
      private static com.google.protobuf.Internal.EnumLiteMap<OperatorType>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<OperatorType>() {
              public OperatorType findValueByNumber(int number) {
                return OperatorType.valueOf(number);
              }
            };
      
      /**
       * Looks the value up by index, not by number, because the descriptor lists values from zero
       * in declaration order. CAST, for example, has index 23 and number 24.
       */
      public final com.google.protobuf.Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptor() {
        // Relies on OperatorType being the first enum declared inside Functor in the embedded
        // schema; ArithmeticOperation is read at position 1.
        return Functor.getDescriptor().getEnumTypes().get(0);
      }
      
      /**
       * Cached once, because values() returns a new array on each call.
       */
      private static final OperatorType[] VALUES = values();
      
      /**
       * Rejects descriptors that belong to another enum type, checked by identity. The index
       * lookup is valid only because the constants are declared in the same order as the
       * descriptor values.
       */
      public static OperatorType valueOf(
          com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new java.lang.IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }
      
      /**
       * Position in the descriptor's value list, used only by getValueDescriptor.
       */
      private final int index;
      /**
       * Wire number, returned by getNumber.
       */
      private final int value;
      
      private OperatorType(int index, int value) {
        this.index = index;
        this.value = value;
      }
      
      // @@protoc_insertion_point(enum_scope:branovia.functors.Functor.OperatorType)
    }
    
    /**
     * Protobuf enum {@code branovia.functors.Functor.ArithmeticOperation}
     */
    public enum ArithmeticOperation
        implements com.google.protobuf.ProtocolMessageEnum {
      /**
       * <code>ADD = 1;</code>
       */
      ADD(0, 1),
      /**
       * <code>SUB = 2;</code>
       */
      SUB(1, 2),
      /**
       * <code>MUL = 3;</code>
       */
      MUL(2, 3),
      /**
       * <code>DIV = 4;</code>
       */
      DIV(3, 4),
      /**
       * <code>MOD = 5;</code>
       */
      MOD(4, 5),
      /**
       * <code>AND = 6;</code>
       */
      AND(5, 6),
      /**
       * <code>OR = 7;</code>
       */
      OR(6, 7),
      /**
       * <code>XOR = 8;</code>
       */
      XOR(7, 8),
      /**
       * <code>NEG = 9;</code>
       */
      NEG(8, 9),
      /**
       * <code>NOT = 10;</code>
       */
      NOT(9, 10),
      /**
       * <code>SHL = 11;</code>
       */
      SHL(10, 11),
      /**
       * <code>SHR = 12;</code>
       */
      SHR(11, 12),
      /**
       * Each constant above is built with (index, number), in the same form as OperatorType:
       * SHR(11, 12) sits at position 11 and is written as 12. Neither Functor nor Operand declares
       * a field of this type in the code shown.
       */
      ;
      
      /**
       * <code>ADD = 1;</code>
       */
      public static final int ADD_VALUE = 1;
      /**
       * <code>SUB = 2;</code>
       */
      public static final int SUB_VALUE = 2;
      /**
       * <code>MUL = 3;</code>
       */
      public static final int MUL_VALUE = 3;
      /**
       * <code>DIV = 4;</code>
       */
      public static final int DIV_VALUE = 4;
      /**
       * <code>MOD = 5;</code>
       */
      public static final int MOD_VALUE = 5;
      /**
       * <code>AND = 6;</code>
       */
      public static final int AND_VALUE = 6;
      /**
       * <code>OR = 7;</code>
       */
      public static final int OR_VALUE = 7;
      /**
       * <code>XOR = 8;</code>
       */
      public static final int XOR_VALUE = 8;
      /**
       * <code>NEG = 9;</code>
       */
      public static final int NEG_VALUE = 9;
      /**
       * <code>NOT = 10;</code>
       */
      public static final int NOT_VALUE = 10;
      /**
       * <code>SHL = 11;</code>
       */
      public static final int SHL_VALUE = 11;
      /**
       * <code>SHR = 12;</code>
       */
      public static final int SHR_VALUE = 12;
      
      
      /**
       * Returns the wire number; ADD gives 1.
       */
      public final int getNumber() { return value; }
      
      /**
       * Maps 1 through 12 to constants; any other number, including 0, returns null.
       */
      public static ArithmeticOperation valueOf(int value) {
        switch (value) {
          case 1: return ADD;
          case 2: return SUB;
          case 3: return MUL;
          case 4: return DIV;
          case 5: return MOD;
          case 6: return AND;
          case 7: return OR;
          case 8: return XOR;
          case 9: return NEG;
          case 10: return NOT;
          case 11: return SHL;
          case 12: return SHR;
          default: return null;
        }
      }
      
      public static com.google.protobuf.Internal.EnumLiteMap<ArithmeticOperation>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Delegates to valueOf(int), so unknown numbers give null here as well.
       */
      private static com.google.protobuf.Internal.EnumLiteMap<ArithmeticOperation>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<ArithmeticOperation>() {
              public ArithmeticOperation findValueByNumber(int number) {
                return ArithmeticOperation.valueOf(number);
              }
            };
      
      /**
       * Uses the zero-based index: NOT has index 9 and number 10.
       */
      public final com.google.protobuf.Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptor() {
        // Reads position 1 among Functor's nested enums, which depends on this enum being declared
        // second in the schema.
        return Functor.getDescriptor().getEnumTypes().get(1);
      }
      
      /**
       * Cached so valueOf(descriptor) does not clone the constants array on each call.
       */
      private static final ArithmeticOperation[] VALUES = values();
      
      /**
       * Accepts only value descriptors of this enum, then indexes VALUES, which relies on the
       * declaration order matching the descriptor order.
       */
      public static ArithmeticOperation valueOf(
          com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new java.lang.IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }
      
      private final int index;
      private final int value;
      
      private ArithmeticOperation(int index, int value) {
        this.index = index;
        this.value = value;
      }
      
      // @@protoc_insertion_point(enum_scope:branovia.functors.Functor.ArithmeticOperation)
    }
    
    /**
     * A read-only view implemented by both Operand and Operand.Builder, so code can inspect either
     * one without building a message first.
     */
    public interface OperandOrBuilder
        extends com.google.protobuf.MessageOrBuilder {
      
      // optional .branovia.func_calls.Variant variant = 1;
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      boolean hasVariant();
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      VariantClass.Variant getVariant();
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      VariantClass.VariantOrBuilder getVariantOrBuilder();
      
      // optional .branovia.functors.Functor functor = 2;
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      boolean hasFunctor();
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      Functor getFunctor();
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      FunctorOrBuilder getFunctorOrBuilder();
    }
    /**
     * Protobuf type {@code branovia.functors.Functor.Operand}
     */
    public static final class Operand extends
        com.google.protobuf.GeneratedMessage
        implements OperandOrBuilder {
      // Use Operand.newBuilder() to construct.
      private Operand(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
        // Field values are copied by buildPartial after this constructor returns; here only the
        // unknown fields come from the builder.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      /**
       * Used only for the static default instance, whose fields are filled by initFields in the
       * static block.
       */
      private Operand(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
      
      /**
       * Shared empty Operand, assigned in the static block at the end of this class and used as
       * the default for the operands list.
       */
      private static final Operand defaultInstance;
      public static Operand getDefaultInstance() {
        return defaultInstance;
      }
      
      public Operand getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      /**
       * Holds fields with tags other than 10 and 18, kept for round trips.
       */
      private final com.google.protobuf.UnknownFieldSet unknownFields;
      @Override
      public final com.google.protobuf.UnknownFieldSet
          getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Tag 10 is field 1 (variant) and tag 18 is field 2 (functor), both length-delimited. If
       * either field appears more than once on the wire, the later copy is merged into the earlier
       * one instead of replacing it.
       */
      private Operand(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
            com.google.protobuf.UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
              case 10: {
                // A repeated occurrence of a singular message field is merged: the earlier value
                // becomes a builder, the new bytes are merged in, and buildPartial skips
                // required-field checks, which the final build performs.
                VariantClass.Variant.Builder subBuilder = null;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                  subBuilder = variant_.toBuilder();
                }
                variant_ = input.readMessage(VariantClass.Variant.PARSER, extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(variant_);
                  variant_ = subBuilder.buildPartial();
                }
                // Marks variant as present even when the nested message was empty on the wire.
                bitField0_ |= 0x00000001;
                break;
              }
              case 18: {
                Functor.Builder subBuilder = null;
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                  subBuilder = functor_.toBuilder();
                }
                // Recurses into Functor's stream constructor, so an Operand can hold a whole
                // subtree; the stream's recursion limit bounds the depth.
                functor_ = input.readMessage(Functor.PARSER, extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(functor_);
                  functor_ = subBuilder.buildPartial();
                }
                bitField0_ |= 0x00000002;
                break;
              }
            }
          }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Built in finally so a partial message attached to an exception also keeps its unknown
          // fields.
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      /**
       * Reads the nested-type descriptor that the outer assigner stores.
       */
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return Functors.internal_static_branovia_functors_Functor_Operand_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Binds reflection accessors for the Variant and Functor properties on first use.
        return Functors.internal_static_branovia_functors_Functor_Operand_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Operand.class, Operand.Builder.class);
      }
      
      /**
       * The entry point for every Operand parseFrom overload. parsePartialFrom does not check
       * whether nested required fields are present.
       */
      public static com.google.protobuf.Parser<Operand> PARSER =
          new com.google.protobuf.AbstractParser<Operand>() {
        public Operand parsePartialFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
          return new Operand(input, extensionRegistry);
        }
      };
      
      @Override
      public com.google.protobuf.Parser<Operand> getParserForType() {
        return PARSER;
      }
      
      /**
       * Presence bits: 0x1 means variant was set and 0x2 means functor was set.
       */
      private int bitField0_;
      // optional .branovia.func_calls.Variant variant = 1;
      public static final int VARIANT_FIELD_NUMBER = 1;
      /**
       * Never null after construction, because initFields or buildPartial fills it. When the field
       * is absent it holds the Variant default instance.
       */
      private VariantClass.Variant variant_;
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      public boolean hasVariant() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      public VariantClass.Variant getVariant() {
        // Returns the default instance when the field is absent, so callers use hasVariant to tell
        // an absent field from an empty one.
        return variant_;
      }
      /**
       * <code>optional .branovia.func_calls.Variant variant = 1;</code>
       */
      public VariantClass.VariantOrBuilder getVariantOrBuilder() {
        return variant_;
      }
      
      // optional .branovia.functors.Functor functor = 2;
      public static final int FUNCTOR_FIELD_NUMBER = 2;
      private Functor functor_;
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      public boolean hasFunctor() {
        // Uses bit 0x2; an Operand may have both variant and functor set at once, because nothing
        // here makes them exclusive.
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      public Functor getFunctor() {
        // Returns Functor's default instance when unset, whose operation reads as GETPARAM even
        // though hasOperation on it is false.
        return functor_;
      }
      /**
       * <code>optional .branovia.functors.Functor functor = 2;</code>
       */
      public FunctorOrBuilder getFunctorOrBuilder() {
        return functor_;
      }
      
      /**
       * Points both fields at default instances so the getters never return null on a freshly
       * constructed or default Operand.
       */
      private void initFields() {
        variant_ = VariantClass.Variant.getDefaultInstance();
        functor_ = com.branovia.config.Functors.Functor.getDefaultInstance();
      }
      /**
       * Caches the answer: -1 means not yet computed, 0 means false and 1 means true. The cache
       * stays valid because a built message does not change.
       */
      private byte memoizedIsInitialized = -1;
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        // Optional fields are checked only when present. A set Variant that lacks its own required
        // fields makes this Operand uninitialized.
        if (hasVariant()) {
          if (!getVariant().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (hasFunctor()) {
          // Recurses into the nested Functor, which checks its operation and every operand below
          // it.
          if (!getFunctor().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }
      
      public void writeTo(com.google.protobuf.CodedOutputStream output)
                          throws java.io.IOException {
        // Called first so that the memoized sizes are ready; writeMessage writes each nested
        // message's length prefix before its bytes.
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          // Writes field 1 before field 2 and the unknown fields last, the same order that
          // getSerializedSize counts.
          output.writeMessage(1, variant_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeMessage(2, functor_);
        }
        getUnknownFields().writeTo(output);
      }
      
      /**
       * -1 means not yet computed; the value is cached after the first call because the message is
       * immutable.
       */
      private int memoizedSerializedSize = -1;
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          // computeMessageSize counts the tag byte, the length varint and the nested body.
          size += com.google.protobuf.CodedOutputStream
            .computeMessageSize(1, variant_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += com.google.protobuf.CodedOutputStream
            .computeMessageSize(2, functor_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      /**
       * Delegates to the base class, which replaces this object with a form holding its serialized
       * bytes for Java serialization.
       */
      @java.lang.Override
      protected java.lang.Object writeReplace()
          throws java.io.ObjectStreamException {
        return super.writeReplace();
      }
      
      /**
       * Parses a complete Operand and throws InvalidProtocolBufferException if the bytes are
       * malformed or a nested required field is missing.
       */
      public static Operand parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      /**
       * Same as the one-argument form, with the registry passed through to nested parses.
       */
      public static Operand parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Byte-array form of the same parse.
       */
      public static Operand parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Operand parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Reads the stream to its end as a single Operand.
       */
      public static Operand parseFrom(java.io.InputStream input)
          throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static Operand parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix and then exactly that many bytes. If the stream is already at
       * its end it returns null, so several messages can be read one after another.
       */
      public static Operand parseDelimitedFrom(java.io.InputStream input)
          throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static Operand parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      /**
       * Parses from an already positioned CodedInputStream, leaving the stream after this message.
       */
      public static Operand parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static Operand parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      /**
       * Returns a builder holding default values and no presence bits set.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Starts from a copy of prototype by merging it into an empty builder.
       */
      public static Builder newBuilder(Operand prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      /**
       * The returned builder is independent: changing it does not affect this immutable message.
       */
      public Builder toBuilder() { return newBuilder(this); }
      
      /**
       * The parent is notified of changes, which keeps an enclosing builder's cached state
       * consistent.
       */
      @java.lang.Override
      protected Builder newBuilderForType(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Protobuf type {@code branovia.functors.Functor.Operand}
       */
      public static final class Builder extends
          com.google.protobuf.GeneratedMessage.Builder<Builder>
          implements OperandOrBuilder {
        /**
         * Same descriptor as the message class, so reflection sees one type.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
          return Functors.internal_static_branovia_functors_Functor_Operand_descriptor;
        }
        
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return Functors.internal_static_branovia_functors_Functor_Operand_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  Operand.class, Operand.Builder.class);
        }
        
        // Construct using com.branovia.config.Functors.Functor.Operand.newBuilder()
        private Builder() {
          // Only the optional eager creation of field builders happens here; the fields start at
          // their declared defaults.
          maybeForceBuilderInitialization();
        }
        
        private Builder(
            com.google.protobuf.GeneratedMessage.BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        /**
         * When the library-wide alwaysUseFieldBuilders flag is set, nested field builders are
         * created at once, so the builder-mode branches are used from the start.
         */
        private void maybeForceBuilderInitialization() {
          if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
            getVariantFieldBuilder();
            getFunctorFieldBuilder();
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Resets each field in whichever mode it is stored: a plain value goes back to the default
         * instance, and a field builder is cleared. Both presence bits are dropped.
         */
        public Builder clear() {
          super.clear();
          if (variantBuilder_ == null) {
            variant_ = VariantClass.Variant.getDefaultInstance();
          } else {
            variantBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000001);
          if (functorBuilder_ == null) {
            functor_ = com.branovia.config.Functors.Functor.getDefaultInstance();
          } else {
            functorBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }
        
        /**
         * Copies through buildPartial and mergeFrom, so the clone shares no mutable state with
         * this builder.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
          return Functors.internal_static_branovia_functors_Functor_Operand_descriptor;
        }
        
        public Operand getDefaultInstanceForType() {
          return Operand.getDefaultInstance();
        }
        
        /**
         * Same as buildPartial, but throws if a present Variant or Functor is missing its own
         * required fields.
         */
        public Operand build() {
          Operand result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Copies presence bits and values into a new Operand without validating them. A nested
         * builder, if active, is built here so that the message holds an immutable value.
         */
        public Operand buildPartial() {
          Operand result = new Operand(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          if (variantBuilder_ == null) {
            result.variant_ = variant_;
          } else {
            result.variant_ = variantBuilder_.build();
          }
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          if (functorBuilder_ == null) {
            result.functor_ = functor_;
          } else {
            result.functor_ = functorBuilder_.build();
          }
          result.bitField0_ = to_bitField0_;
          // Marks the builder clean, so later edits notify the parent again.
          onBuilt();
          return result;
        }
        
        /**
         * Dispatches to the typed merge when possible; any other message type goes to the base
         * class's descriptor-driven merge.
         */
        public Builder mergeFrom(com.google.protobuf.Message other) {
          if (other instanceof Operand) {
            return mergeFrom((Operand)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        public Builder mergeFrom(Operand other) {
          // The shared default instance has nothing set, so merging it returns early. The check
          // compares identity, so other empty Operands still go through the merge.
          if (other == Operand.getDefaultInstance()) return this;
          if (other.hasVariant()) {
            // Present fields are merged field by field, not replaced. For example, merging into a
            // builder whose variant is already set combines the two Variants.
            mergeVariant(other.getVariant());
          }
          if (other.hasFunctor()) {
            mergeFunctor(other.getFunctor());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        /**
         * Not memoized, because the builder can still change between calls.
         */
        public final boolean isInitialized() {
          if (hasVariant()) {
            if (!getVariant().isInitialized()) {
              
              return false;
            }
          }
          if (hasFunctor()) {
            if (!getFunctor().isInitialized()) {
              
              return false;
            }
          }
          return true;
        }
        
        /**
         * Whatever was parsed before an error is still merged, in the finally block, before the
         * exception propagates to the caller.
         */
        public Builder mergeFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          Operand parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            parsedMessage = (Operand) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        /**
         * Presence bits for the builder, using the same layout as the message: 0x1 for variant and
         * 0x2 for functor.
         */
        private int bitField0_;
        
        // optional .branovia.func_calls.Variant variant = 1;
        private VariantClass.Variant variant_ = VariantClass.Variant.getDefaultInstance();
        /**
         * Once created, this builder owns the value and variant_ is set to null, so every accessor
         * first checks which of the two storage modes is active.
         */
        private com.google.protobuf.SingleFieldBuilder<
            VariantClass.Variant, VariantClass.Variant.Builder, VariantClass.VariantOrBuilder> variantBuilder_;
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public boolean hasVariant() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public VariantClass.Variant getVariant() {
          // Reads from whichever storage mode is active; in builder mode the nested builder
          // supplies the current message.
          if (variantBuilder_ == null) {
            return variant_;
          } else {
            return variantBuilder_.getMessage();
          }
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public Builder setVariant(VariantClass.Variant value) {
          if (variantBuilder_ == null) {
            // In plain mode a null value is rejected at once; in builder mode setMessage receives
            // the value directly.
            if (value == null) {
              throw new NullPointerException();
            }
            variant_ = value;
            onChanged();
          } else {
            variantBuilder_.setMessage(value);
          }
          bitField0_ |= 0x00000001;
          return this;
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public Builder setVariant(
            VariantClass.Variant.Builder builderForValue) {
          // The argument is built immediately, so later changes to builderForValue do not reach
          // this field.
          if (variantBuilder_ == null) {
            variant_ = builderForValue.build();
            onChanged();
          } else {
            variantBuilder_.setMessage(builderForValue.build());
          }
          bitField0_ |= 0x00000001;
          return this;
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public Builder mergeVariant(VariantClass.Variant value) {
          if (variantBuilder_ == null) {
            // Merges only when a real value is already present. If the field is unset or still the
            // shared default, the incoming value is stored as is, which avoids copying it.
            if (((bitField0_ & 0x00000001) == 0x00000001) &&
                variant_ != VariantClass.Variant.getDefaultInstance()) {
              variant_ =
                VariantClass.Variant.newBuilder(variant_).mergeFrom(value).buildPartial();
            } else {
              variant_ = value;
            }
            onChanged();
          } else {
            variantBuilder_.mergeFrom(value);
          }
          bitField0_ |= 0x00000001;
          return this;
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public Builder clearVariant() {
          // Clears the value and its presence bit; in builder mode the nested builder itself stays
          // in place.
          if (variantBuilder_ == null) {
            variant_ = VariantClass.Variant.getDefaultInstance();
            onChanged();
          } else {
            variantBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000001);
          return this;
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public VariantClass.Variant.Builder getVariantBuilder() {
          // Marks the field present even if the caller never edits the returned builder, and
          // switches this field to builder mode.
          bitField0_ |= 0x00000001;
          onChanged();
          return getVariantFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        public VariantClass.VariantOrBuilder getVariantOrBuilder() {
          // In builder mode this returns the live nested builder view, not a built snapshot.
          if (variantBuilder_ != null) {
            return variantBuilder_.getMessageOrBuilder();
          } else {
            return variant_;
          }
        }
        /**
         * <code>optional .branovia.func_calls.Variant variant = 1;</code>
         */
        private com.google.protobuf.SingleFieldBuilder<
            VariantClass.Variant, VariantClass.Variant.Builder, VariantClass.VariantOrBuilder>
            getVariantFieldBuilder() {
          // Hands the current value to a SingleFieldBuilder that notifies this builder of nested
          // edits, then nulls variant_ so two copies of the value cannot diverge.
          if (variantBuilder_ == null) {
            variantBuilder_ = new com.google.protobuf.SingleFieldBuilder<
                VariantClass.Variant, VariantClass.Variant.Builder, VariantClass.VariantOrBuilder>(
                    variant_,
                    getParentForChildren(),
                    isClean());
            variant_ = null;
          }
          return variantBuilder_;
        }
        
        // optional .branovia.functors.Functor functor = 2;
        private Functor functor_ = com.branovia.config.Functors.Functor.getDefaultInstance();
        /**
         * Builder-mode storage for the nested Functor; while it exists, functor_ is null.
         */
        private com.google.protobuf.SingleFieldBuilder<
            Functor, Functor.Builder, FunctorOrBuilder> functorBuilder_;
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public boolean hasFunctor() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Functor getFunctor() {
          // Reads from the active storage mode; in builder mode the nested builder supplies the
          // message.
          if (functorBuilder_ == null) {
            return functor_;
          } else {
            return functorBuilder_.getMessage();
          }
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Builder setFunctor(Functor value) {
          if (functorBuilder_ == null) {
            // Null is rejected in plain mode before any state changes, so the presence bit is not
            // set for a failed call.
            if (value == null) {
              throw new NullPointerException();
            }
            functor_ = value;
            onChanged();
          } else {
            functorBuilder_.setMessage(value);
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Builder setFunctor(
            Functor.Builder builderForValue) {
          // Builds builderForValue at once, so later edits to it are not seen here; build throws
          // if that Functor lacks its operation.
          if (functorBuilder_ == null) {
            functor_ = builderForValue.build();
            onChanged();
          } else {
            functorBuilder_.setMessage(builderForValue.build());
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Builder mergeFunctor(Functor value) {
          if (functorBuilder_ == null) {
            // When a non-default functor is already present, the two are merged: operation is
            // taken from value if set there, and value's operands are appended after the existing
            // ones.
            if (((bitField0_ & 0x00000002) == 0x00000002) &&
                functor_ != com.branovia.config.Functors.Functor.getDefaultInstance()) {
              functor_ =
                com.branovia.config.Functors.Functor.newBuilder(functor_).mergeFrom(value).buildPartial();
            } else {
              functor_ = value;
            }
            onChanged();
          } else {
            functorBuilder_.mergeFrom(value);
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Builder clearFunctor() {
          // Restores the default Functor and drops bit 0x2.
          if (functorBuilder_ == null) {
            functor_ = com.branovia.config.Functors.Functor.getDefaultInstance();
            onChanged();
          } else {
            functorBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public Functor.Builder getFunctorBuilder() {
          // Sets presence and switches to builder mode, so edits to the returned Functor.Builder
          // show up in this Operand.
          bitField0_ |= 0x00000002;
          onChanged();
          return getFunctorFieldBuilder().getBuilder();
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        public FunctorOrBuilder getFunctorOrBuilder() {
          // Returns the live nested builder in builder mode, or the stored message otherwise.
          if (functorBuilder_ != null) {
            return functorBuilder_.getMessageOrBuilder();
          } else {
            return functor_;
          }
        }
        /**
         * <code>optional .branovia.functors.Functor functor = 2;</code>
         */
        private com.google.protobuf.SingleFieldBuilder<
            Functor, Functor.Builder, FunctorOrBuilder>
            getFunctorFieldBuilder() {
          // Moves the current Functor into a SingleFieldBuilder tied to this builder's change
          // notifications and nulls functor_.
          if (functorBuilder_ == null) {
            functorBuilder_ = new com.google.protobuf.SingleFieldBuilder<
                Functor, Functor.Builder, FunctorOrBuilder>(
                    functor_,
                    getParentForChildren(),
                    isClean());
            functor_ = null;
          }
          return functorBuilder_;
        }
        
        // @@protoc_insertion_point(builder_scope:branovia.functors.Functor.Operand)
      }
      
      static {
        // Created without initFields, then initialized, so its fields hold default instances and
        // its presence bits stay zero.
        defaultInstance = new Operand(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:branovia.functors.Functor.Operand)
    }
    
    /**
     * Only bit 0x1 (operation present) is used in the message; the operands list has no presence
     * bit.
     */
    private int bitField0_;
    // required .branovia.functors.Functor.OperatorType operation = 1;
    public static final int OPERATION_FIELD_NUMBER = 1;
    /**
     * Holds GETPARAM when unset, so hasOperation is the only way to tell an unset field from an
     * explicit GETPARAM.
     */
    private OperatorType operation_;
    /**
     * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
     */
    public boolean hasOperation() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
     */
    public OperatorType getOperation() {
      return operation_;
    }
    
    // repeated .branovia.functors.Functor.Operand operands = 2;
    public static final int OPERANDS_FIELD_NUMBER = 2;
    /**
     * After construction this is either the immutable empty list or a read-only wrapped list, so
     * it is handed to callers without copying.
     */
    private java.util.List<Operand> operands_;
    /**
     * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
     */
    public java.util.List<Operand> getOperandsList() {
      return operands_;
    }
    /**
     * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
     */
    public java.util.List<? extends OperandOrBuilder>
        getOperandsOrBuilderList() {
      return operands_;
    }
    /**
     * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
     */
    public int getOperandsCount() {
      // Zero when no operands were parsed or added.
      return operands_.size();
    }
    /**
     * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
     */
    public Operand getOperands(int index) {
      // Throws IndexOutOfBoundsException unless 0 <= index < getOperandsCount().
      return operands_.get(index);
    }
    /**
     * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
     */
    public OperandOrBuilder getOperandsOrBuilder(
        int index) {
      return operands_.get(index);
    }
    
    /**
     * Gives the fields their defaults before parsing; the empty list is the shared immutable one,
     * which is why the parser allocates its own before adding.
     */
    private void initFields() {
      operation_ = OperatorType.GETPARAM;
      operands_ = java.util.Collections.emptyList();
    }
    /**
     * Uses the same cache encoding as Operand: -1 not computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      // operation is the only required field; a Functor parsed without a valid operation number
      // fails here.
      if (!hasOperation()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Checks the whole tree. For example, a Functor set to ARITHMETIC with one Operand whose
      // nested Functor has no operation fails this test: operand 0 checks its present functor, and
      // that Functor's hasOperation is false.
      for (int i = 0; i < getOperandsCount(); i++) {
        if (!getOperands(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Computes and memoizes sizes first, so nested operands already know their length prefixes
      // when written.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Writes the enum by wire number; ARITHMETIC goes out as the varint 10.
        output.writeEnum(1, operation_.getNumber());
      }
      // Writes each operand as its own field-2 record in list order; the parser appends them in
      // the same order, so order survives a round trip.
      for (int i = 0; i < operands_.size(); i++) {
        output.writeMessage(2, operands_.get(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      // For any OperatorType the operation costs 2 bytes: one tag byte (8) and one varint byte,
      // because every number up to 25 is below 128.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, operation_.getNumber());
      }
      for (int i = 0; i < operands_.size(); i++) {
        // Each operand costs its tag byte plus a length varint plus its own body, counted
        // recursively through nested functors.
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, operands_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      // Delegates to the base class, which substitutes a serialized-bytes form for Java
      // serialization.
      return super.writeReplace();
    }
    
    /**
     * Parses a complete Functor and throws if the bytes are malformed or any required operation in
     * the tree is missing.
     */
    public static Functor parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Functor parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Functor parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Functor parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Functor parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static Functor parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then that many bytes; returns null when the stream is already
     * at its end.
     */
    public static Functor parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static Functor parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static Functor parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static Functor parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Returns a builder holding GETPARAM, no presence bit and an empty operand list.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies prototype into a new builder; its operand list is shared until the builder first
     * changes it.
     */
    public static Builder newBuilder(Functor prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * The parent is notified of changes so that an enclosing Operand.Builder keeps its state
     * current.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code branovia.functors.Functor}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
        implements FunctorOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return Functors.internal_static_branovia_functors_Functor_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return Functors.internal_static_branovia_functors_Functor_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Functor.class, Builder.class);
      }
      
      // Construct using com.branovia.config.Functors.Functor.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * With the library-wide flag set, the operands list is kept in a RepeatedFieldBuilder from
       * the start.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getOperandsFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets operation to GETPARAM and drops its bit. Bit 0x2 is cleared only in plain mode,
       * because in builder mode the RepeatedFieldBuilder tracks its own list.
       */
      public Builder clear() {
        super.clear();
        operation_ = OperatorType.GETPARAM;
        bitField0_ = (bitField0_ & ~0x00000001);
        if (operandsBuilder_ == null) {
          operands_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          operandsBuilder_.clear();
        }
        return this;
      }
      
      /**
       * buildPartial and mergeFrom leave the clone sharing only immutable lists with this builder.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return Functors.internal_static_branovia_functors_Functor_descriptor;
      }
      
      public Functor getDefaultInstanceForType() {
        return Functor.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException when operation was never set or any operand subtree
       * is incomplete.
       */
      public Functor build() {
        Functor result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies values into a new message without validating them. operation_ is copied even when
       * unset, which leaves GETPARAM paired with a clear presence bit.
       */
      public Functor buildPartial() {
        Functor result = new Functor(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.operation_ = operation_;
        if (operandsBuilder_ == null) {
          // Bit 0x2 in the builder means operands_ is a private mutable ArrayList. It is wrapped
          // read-only and the bit is cleared, so the message and the builder can share one list.
          // The next edit then copies the list. For example, after two addOperands calls and a
          // buildPartial, a third add copies into a new list of 3, while the built message keeps
          // 2.
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            operands_ = java.util.Collections.unmodifiableList(operands_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.operands_ = operands_;
        } else {
          result.operands_ = operandsBuilder_.build();
        }
        // Only the operation bit is passed on; the message has no presence bit for operands.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      /**
       * A non-Functor message falls back to the base class's descriptor-driven merge.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof Functor) {
          return mergeFrom((Functor)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      public Builder mergeFrom(Functor other) {
        // Identity check only; other empty Functors still run through the merge below.
        if (other == Functor.getDefaultInstance()) return this;
        if (other.hasOperation()) {
          // A present operation in other overwrites this builder's value; an absent one leaves it
          // unchanged.
          setOperation(other.getOperation());
        }
        if (operandsBuilder_ == null) {
          if (!other.operands_.isEmpty()) {
            // When this builder has no operands, it adopts other's immutable list and clears the
            // mutable bit, so the next edit copies first instead of changing other.
            if (operands_.isEmpty()) {
              operands_ = other.operands_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              // Otherwise other's operands are appended after the existing ones: a builder holding
              // [a] merged with [b, c] ends up with [a, b, c].
              ensureOperandsIsMutable();
              operands_.addAll(other.operands_);
            }
            onChanged();
          }
        } else {
          if (!other.operands_.isEmpty()) {
            // An empty RepeatedFieldBuilder is discarded and other's list adopted directly. The
            // field builder is recreated only when the library-wide flag requires it.
            if (operandsBuilder_.isEmpty()) {
              operandsBuilder_.dispose();
              operandsBuilder_ = null;
              operands_ = other.operands_;
              bitField0_ = (bitField0_ & ~0x00000002);
              operandsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getOperandsFieldBuilder() : null;
            } else {
              // A non-empty RepeatedFieldBuilder appends other's operands in order.
              operandsBuilder_.addAllMessages(other.operands_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Not cached, because the builder may change between calls; the rules match the message's
       * check.
       */
      public final boolean isInitialized() {
        if (!hasOperation()) {
          
          return false;
        }
        for (int i = 0; i < getOperandsCount(); i++) {
          if (!getOperands(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Merges what was parsed even when parsing fails part way, then rethrows the error.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        Functor parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (Functor) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 marks operation as set. Bit 0x2 is not a presence bit: it marks operands_ as a
       * private mutable list.
       */
      private int bitField0_;
      
      // required .branovia.functors.Functor.OperatorType operation = 1;
      private OperatorType operation_ = OperatorType.GETPARAM;
      /**
       * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
       */
      public boolean hasOperation() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
       */
      public OperatorType getOperation() {
        return operation_;
      }
      /**
       * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
       */
      public Builder setOperation(OperatorType value) {
        // A null value is rejected before the presence bit is touched.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        operation_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required .branovia.functors.Functor.OperatorType operation = 1;</code>
       */
      public Builder clearOperation() {
        // Clears presence and restores GETPARAM, matching the value a new builder starts with.
        bitField0_ = (bitField0_ & ~0x00000001);
        operation_ = OperatorType.GETPARAM;
        onChanged();
        return this;
      }
      
      // repeated .branovia.functors.Functor.Operand operands = 2;
      private java.util.List<Operand> operands_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: the first change after the list was shared or left empty copies it into a
       * private ArrayList and sets bit 0x2, so later changes edit it in place.
       */
      private void ensureOperandsIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          operands_ = new java.util.ArrayList<Operand>(operands_);
          bitField0_ |= 0x00000002;
         }
      }
      
      /**
       * When non-null it owns the operands and operands_ is null; each accessor branches on this.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          Operand, Operand.Builder, OperandOrBuilder> operandsBuilder_;
      
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public java.util.List<Operand> getOperandsList() {
        if (operandsBuilder_ == null) {
          // Returns a read-only view, so callers cannot bypass the copy-on-write rule by changing
          // the list.
          return java.util.Collections.unmodifiableList(operands_);
        } else {
          return operandsBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public int getOperandsCount() {
        if (operandsBuilder_ == null) {
          return operands_.size();
        } else {
          return operandsBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Operand getOperands(int index) {
        if (operandsBuilder_ == null) {
          return operands_.get(index);
        } else {
          return operandsBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder setOperands(
          int index, Operand value) {
        // The index must already exist (0 <= index < count); ArrayList.set throws
        // IndexOutOfBoundsException otherwise.
        if (operandsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureOperandsIsMutable();
          operands_.set(index, value);
          onChanged();
        } else {
          operandsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder setOperands(
          int index, Operand.Builder builderForValue) {
        // Builds the argument immediately, so later edits to builderForValue are not stored.
        if (operandsBuilder_ == null) {
          ensureOperandsIsMutable();
          operands_.set(index, builderForValue.build());
          onChanged();
        } else {
          operandsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder addOperands(Operand value) {
        // Appends in plain mode after copying a shared list into a private one.
        if (operandsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureOperandsIsMutable();
          operands_.add(value);
          onChanged();
        } else {
          operandsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder addOperands(
          int index, Operand value) {
        // Accepts any index from 0 to the current count; inserting at count is the same as
        // appending.
        if (operandsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureOperandsIsMutable();
          operands_.add(index, value);
          onChanged();
        } else {
          operandsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder addOperands(
          Operand.Builder builderForValue) {
        // The nested build throws if the supplied Operand builder has an incomplete nested tree.
        if (operandsBuilder_ == null) {
          ensureOperandsIsMutable();
          operands_.add(builderForValue.build());
          onChanged();
        } else {
          operandsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder addOperands(
          int index, Operand.Builder builderForValue) {
        if (operandsBuilder_ == null) {
          ensureOperandsIsMutable();
          operands_.add(index, builderForValue.build());
          onChanged();
        } else {
          operandsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder addAllOperands(
          Iterable<? extends Operand> values) {
        // Makes the list private first, then appends every element in iteration order through the
        // base class helper.
        if (operandsBuilder_ == null) {
          ensureOperandsIsMutable();
          super.addAll(values, operands_);
          onChanged();
        } else {
          operandsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder clearOperands() {
        // Drops back to the shared empty list and clears bit 0x2, so the next add allocates again.
        if (operandsBuilder_ == null) {
          operands_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          operandsBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Builder removeOperands(int index) {
        // Copies first if the list is shared, so removing an operand never changes a message that
        // was built earlier.
        if (operandsBuilder_ == null) {
          ensureOperandsIsMutable();
          operands_.remove(index);
          onChanged();
        } else {
          operandsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Operand.Builder getOperandsBuilder(
          int index) {
        // Switches the field permanently to builder mode; edits to the returned builder show up in
        // later builds.
        return getOperandsFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public OperandOrBuilder getOperandsOrBuilder(
          int index) {
        // Reads directly from the list in plain mode, or from the field builder's live view.
        if (operandsBuilder_ == null) {
          return operands_.get(index);  } else {
          return operandsBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public java.util.List<? extends OperandOrBuilder>
           getOperandsOrBuilderList() {
        // In builder mode the entries may be live builders and not built messages.
        if (operandsBuilder_ != null) {
          return operandsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(operands_);
        }
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Operand.Builder addOperandsBuilder() {
        // Appends a default Operand and returns its builder, so the caller fills it in place.
        return getOperandsFieldBuilder().addBuilder(
            Operand.getDefaultInstance());
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public Operand.Builder addOperandsBuilder(
          int index) {
        // Inserts the new default Operand at index; valid indexes run from 0 to the current count.
        return getOperandsFieldBuilder().addBuilder(
            index, Operand.getDefaultInstance());
      }
      /**
       * <code>repeated .branovia.functors.Functor.Operand operands = 2;</code>
       */
      public java.util.List<Operand.Builder>
           getOperandsBuilderList() {
        // Returns builders for all entries; calling it switches the field to builder mode.
        return getOperandsFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilder<
          Operand, Operand.Builder, OperandOrBuilder>
          getOperandsFieldBuilder() {
        // Hands over the current list and whether it is privately owned (bit 0x2), so the field
        // builder knows if it may change the list in place or must copy it first. operands_ is
        // then set to null.
        if (operandsBuilder_ == null) {
          operandsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              Operand, Operand.Builder, OperandOrBuilder>(
                  operands_,
                  ((bitField0_ & 0x00000002) == 0x00000002),
                  getParentForChildren(),
                  isClean());
          operands_ = null;
        }
        return operandsBuilder_;
      }
      
      // @@protoc_insertion_point(builder_scope:branovia.functors.Functor)
    }
    
    static {
      // The default Functor has GETPARAM, an empty list and no presence bit, so isInitialized on
      // it returns false.
      defaultInstance = new Functor(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:branovia.functors.Functor)
  }
  
  /**
   * Filled in by the assigner below during the outer class's static initialization; both message
   * classes read it for getDescriptor.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_functors_Functor_descriptor;
  /**
   * Reflection table for Functor, with property names bound in the assigner.
   */
  private static 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_functors_Functor_fieldAccessorTable;
  /**
   * Operand's descriptor, taken from Functor's first nested type.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_functors_Functor_Operand_descriptor;
  private static 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_functors_Functor_Operand_fieldAccessorTable;
  
  /**
   * Returns the file-level descriptor, which is set when the outer class finishes static
   * initialization.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The concatenated literals hold the serialized schema. The code below relies on its type
    // order: message 0 and its nested type 0, and enums 0 and 1 inside that message.
    String[] descriptorData = {
      "\n\037intigua/functors/functors.proto\022\020intigu" +
      "a.functors\032 branovia/func_calls/variant.pr" +
      "oto\"\366\005\n\007Functor\0229\n\toperation\030\001 \002(\0162&.int" +
      "igua.functors.Functor.OperatorType\0223\n\boperands\030\002 \003(\0132!.branovia.functors.Functor.Operand\032c\n\007Operand\022,\n\007variant\030\001 \001(\0132\033.branovia.func_calls.Variant\022*\n\007functor\030\002 \001(\0132\031.i" +
      "ntigua.functors.Functor\"\222\003\n\014OperatorType\022\014\n\010GETPARAM\020\001\022\014\n\010SETPARAM\020\002\022\022\n\016RESOLVEADDRESS\020\003\022\017\n\013READINTEGER\020\004\022\013\n\007MEMC" +
      "OPY\020\005\022\n\n\006STRLEN\020\006\022\n\n\006WCSLEN\020\007\022\020\n\014DEREFADDRESS\020\010\022\020\n\014WRITEPOINTER\020\t\022\016\n\nARITHMETIC\020\n\022\016\n\nPUSHBUFFER\020\013\022\016\n\nPUSHSTRING\020\014\022\016\n\nPUSHNUMBER\020\r\022\022\n\016GETNEXTVARIANT\020\016\022\014\n\bWALKREFS\020\017\022\013\n" +
      "\007FORLOOP\020\020\022\017\n\013SETREGISTER\020\021\022\017\n\013GETREGISTER\020\022\022\017\n\013MULTISTRLEN\020\023\022\r\n\tWHILELOOP\020\024\022\t\n\005COMMA\020\025\022\020\n\014GETMETAFIELD\020\026\022\020\n\014SETMETAFIELD\020\027" +
      "\022\010\n\004CAST\020\030\022\016\n\nMAKEBUFFER\020\031\"\200\001\n\023ArithmeticOperation\022\007\n\003ADD\020\001\022\007\n\003SUB\020\002\022\007\n\003MUL\020\003\022\007\n\003DIV\020\004\022\007\n\003MOD\020\005\022\007\n\003AND\020\006\022\006\n\002OR" +
      "\020\007\022\007\n\003XOR\020\010\022\007\n\003NEG\020\t\022\007\n\003NOT\020\n\022\007\n\003SHL\020\013\022\007\n\003SHR\020\014B\024\n\022com.intigua.config"
    };
    // Called back with the built file descriptor. It stores the descriptor and derives each type's
    // descriptor by position before any message or builder uses them.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          internal_static_branovia_functors_Functor_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The names Operation and Operands are matched through reflection to the getter and
          // setter methods of Functor and its Builder.
          internal_static_branovia_functors_Functor_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_functors_Functor_descriptor,
              new String[] { "Operation", "Operands", });
          internal_static_branovia_functors_Functor_Operand_descriptor =
            internal_static_branovia_functors_Functor_descriptor.getNestedTypes().get(0);
          // The names Variant and Functor are matched to Operand's accessor methods in the same
          // way.
          internal_static_branovia_functors_Functor_Operand_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_functors_Functor_Operand_descriptor,
              new String[] { "Variant", "Functor", });
          // Returns null because no extensions need to be registered for this schema.
          return null;
        }
      };
    // Parses descriptorData, links it against VariantClass's file descriptor and then runs the
    // assigner. Naming VariantClass here makes it initialize its descriptor first.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          VariantClass.getDescriptor(),
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
