/*
 * Defines two protocol buffer message types, Variant and its nested OffsetPair, together with the
 * StringType and VariantType enums, on top of the protobuf Java library's GeneratedMessage
 * classes. Incoming bytes go through each type's static PARSER into a private stream constructor.
 * Outgoing bytes come from writeTo, which depends on sizes cached by getSerializedSize. Built
 * messages do not change; each type has a Builder that tracks which fields are set in a bitField0_
 * mask and copies them into a new message in buildPartial. Descriptors and reflection accessor
 * tables are static fields of the outer class, filled by its static initializer, and every
 * descriptor method reads them.
 */
package com.branovia.config;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure container: the constructor is private and every member is static or a nested type.
 */
public final class VariantClass {
  private VariantClass() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Message with optional number, bytes and type fields and a repeated pointersPath of OffsetPair
   * entries. Presence of each scalar field is kept in bitField0_, so a field explicitly set to its
   * default value still reports hasX true and is still written.
   */
  public static final class Variant extends
      GeneratedMessage
      implements VariantOrBuilder {
    /**
     * Holds tags this type has no case for, plus type values outside VariantType; writeTo emits
     * them again, so they survive a parse-and-write round trip.
     */
    private final UnknownFieldSet unknownFields;
    /**
     * Used by Builder.buildPartial, which then copies its field values and presence bits into the
     * new instance.
     */
    private Variant(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the shared default instance; no builder is read, and the static block then
     * calls initFields to set the defaults.
     */
    private Variant(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }
    /**
     * Shared empty message; the builders' mergeFrom compares against it by identity to skip work.
     */
    private static final Variant defaultInstance;
    public static Variant getDefaultInstance() {
      return defaultInstance;
    }

    public Variant getDefaultInstanceForType() {
      return defaultInstance;
    }

    public final UnknownFieldSet getUnknownFields() {
      return unknownFields;
    }
    /**
     * Reads fields until readTag returns 0 at the end of input. A tag is the field number shifted
     * left by three, ORed with the wire type: 8 is field 1 as a varint, 18 is field 2
     * length-delimited (2<<3|2), 24 is field 3 as a varint and 34 is field 4 length-delimited. If
     * a scalar field appears twice, the last value wins; each pointersPath entry is appended.
     */
    private Variant(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults go in first, so fields absent from the input read as 0, empty bytes, VOID_TYPE
      // and an empty list.
      initFields();
      // Local mask; bit 0x8 records that pointersPath_ was replaced by a fresh ArrayList in this
      // parse, so the immutable empty list from initFields is never added to.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Unrecognised tags are kept in unknownFields; parseUnknownField returns false for an
            // end-group tag, which ends this message.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              bitField0_ |= 0x00000001;
              number_ = input.readUInt64();
              break;
            }
            case 18: {
              bitField0_ |= 0x00000002;
              bytes_ = input.readBytes();
              break;
            }
            case 24: {
              // An enum number outside VariantType, such as 16, is stored as a varint under field
              // 3 in unknownFields, and type_ and its presence bit keep whatever they held before.
              int rawValue = input.readEnum();
              VariantType value = VariantType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(3, rawValue);
              } else {
                bitField0_ |= 0x00000004;
                type_ = value;
              }
              break;
            }
            case 34: {
              // The list is allocated only for the first entry; later entries append to it.
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                pointersPath_ = new ArrayList<OffsetPair>();
                mutable_bitField0_ |= 0x00000008;
              }
              pointersPath_.add(input.readMessage(OffsetPair.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
          pointersPath_ = Collections.unmodifiableList(pointersPath_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Reads the static field set by the outer class's static initializer; it is null before that
     * initializer has run.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VariantClass.internal_static_branovia_func_calls_Variant_descriptor;
    }

    /**
     * Pairs the descriptor with the accessor names Number, Bytes, Type and PointersPath for
     * reflective access; ensureFieldAccessorsInitialized binds those names to the Variant and
     * Builder methods.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VariantClass.internal_static_branovia_func_calls_Variant_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Variant.class, Builder.class);
    }

    /**
     * Every parseFrom overload goes through here. parsePartialFrom does not check required fields,
     * whereas the library's parseFrom methods do and throw if a nested OffsetPair is incomplete.
     */
    public static Parser<Variant> PARSER =
        new AbstractParser<Variant>() {
      public Variant parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Variant(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public Parser<Variant> getParserForType() {
      return PARSER;
    }

    /**
     * Two constants, ANSI_STRING numbered 0 and UNICODE_STRING numbered 1. Each constant stores
     * its position in the descriptor and its wire number, which are equal here.
     */
    public enum StringType
        implements ProtocolMessageEnum {
      ANSI_STRING(0, 0),
      UNICODE_STRING(1, 1),
      ;

      public static final int ANSI_STRING_VALUE = 0;
      public static final int UNICODE_STRING_VALUE = 1;


      public final int getNumber() { return value; }

      /**
       * Maps a wire number to a constant and returns null, not an exception, for numbers it lacks,
       * such as 2.
       */
      public static StringType valueOf(int value) {
        switch (value) {
          case 0: return ANSI_STRING;
          case 1: return UNICODE_STRING;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<StringType>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Lets the library look up constants by number through the same valueOf.
       */
      private static Internal.EnumLiteMap<StringType>
          internalValueMap =
            new Internal.EnumLiteMap<StringType>() {
              public StringType findValueByNumber(int number) {
                return StringType.valueOf(number);
              }
            };

      /**
       * Uses index, the declaration position, which must match the order of values in the
       * descriptor.
       */
      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * StringType is the first enum declared in Variant's descriptor, hence get(0); VariantType
       * uses get(1).
       */
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        return Variant.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached copy of values(), so a lookup does not clone the array each time.
       */
      private static final StringType[] VALUES = values();

      /**
       * Rejects a value descriptor from any other enum, then maps its index back through VALUES,
       * which relies on index equalling ordinal.
       */
      public static StringType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private StringType(int index, int value) {
        this.index = index;
        this.value = value;
      }

    }

    /**
     * Sixteen constants numbered 0 to 15 in declaration order, so index and wire number coincide.
     * VOID_TYPE (0) is the default for Variant.type.
     */
    public enum VariantType
        implements ProtocolMessageEnum {
      VOID_TYPE(0, 0),
      UINT8(1, 1),
      SINT8(2, 2),
      UINT16(3, 3),
      SINT16(4, 4),
      UINT32(5, 5),
      SINT32(6, 6),
      UINT64(7, 7),
      SINT64(8, 8),
      FLOAT(9, 9),
      DOUBLE(10, 10),
      LONGDOUBLE(11, 11),
      BUFFER(12, 12),
      POINTER(13, 13),
      SIZE_T(14, 14),
      BOOL(15, 15),
      ;

      public static final int VOID_TYPE_VALUE = 0;
      public static final int UINT8_VALUE = 1;
      public static final int SINT8_VALUE = 2;
      public static final int UINT16_VALUE = 3;
      public static final int SINT16_VALUE = 4;
      public static final int UINT32_VALUE = 5;
      public static final int SINT32_VALUE = 6;
      public static final int UINT64_VALUE = 7;
      public static final int SINT64_VALUE = 8;
      public static final int FLOAT_VALUE = 9;
      public static final int DOUBLE_VALUE = 10;
      public static final int LONGDOUBLE_VALUE = 11;
      public static final int BUFFER_VALUE = 12;
      public static final int POINTER_VALUE = 13;
      public static final int SIZE_T_VALUE = 14;
      public static final int BOOL_VALUE = 15;


      public final int getNumber() { return value; }

      /**
       * Returns null for any number outside 0 to 15. The parsing constructor relies on that null
       * to send the value to unknownFields.
       */
      public static VariantType valueOf(int value) {
        switch (value) {
          case 0: return VOID_TYPE;
          case 1: return UINT8;
          case 2: return SINT8;
          case 3: return UINT16;
          case 4: return SINT16;
          case 5: return UINT32;
          case 6: return SINT32;
          case 7: return UINT64;
          case 8: return SINT64;
          case 9: return FLOAT;
          case 10: return DOUBLE;
          case 11: return LONGDOUBLE;
          case 12: return BUFFER;
          case 13: return POINTER;
          case 14: return SIZE_T;
          case 15: return BOOL;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<VariantType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<VariantType>
          internalValueMap =
            new Internal.EnumLiteMap<VariantType>() {
              public VariantType findValueByNumber(int number) {
                return VariantType.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * VariantType is the second enum type in Variant's descriptor.
       */
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        return Variant.getDescriptor().getEnumTypes().get(1);
      }

      private static final VariantType[] VALUES = values();

      /**
       * Same check as in StringType: a descriptor from another enum throws
       * IllegalArgumentException before VALUES is indexed.
       */
      public static VariantType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private VariantType(int index, int value) {
        this.index = index;
        this.value = value;
      }

    }

    /**
     * Nested message with two required uint32 fields, bytes and machWords. Builder.build throws
     * unless both are set, and a Variant counts as initialized only if each of its pointersPath
     * entries does.
     */
    public static final class OffsetPair extends
        GeneratedMessage
        implements OffsetPairOrBuilder {
      private final UnknownFieldSet unknownFields;
      private OffsetPair(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      private OffsetPair(boolean noInit) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }
      private static final OffsetPair defaultInstance;
      public static OffsetPair getDefaultInstance() {
        return defaultInstance;
      }

      public OffsetPair getDefaultInstanceForType() {
        return defaultInstance;
      }

      public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
      }
      /**
       * Same loop as Variant's constructor: tag 8 is field 1 (bytes) and tag 16 (2<<3) is field 2
       * (machWords), both varints; other tags go to unknownFields.
       */
      private OffsetPair(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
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
              case 8: {
                bitField0_ |= 0x00000001;
                // A uint32 is held in a Java int, so a wire value above 2147483647 comes back from
                // getBytes as negative.
                bytes_ = input.readUInt32();
                break;
              }
              case 16: {
                bitField0_ |= 0x00000002;
                machWords_ = input.readUInt32();
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // The partly read message travels with the exception, for the builder's stream merge to
          // use.
          throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Unknown fields are built even when parsing fails, so the unfinished message is
          // complete in itself.
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VariantClass.internal_static_branovia_func_calls_Variant_OffsetPair_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VariantClass.internal_static_branovia_func_calls_Variant_OffsetPair_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                OffsetPair.class, Builder.class);
      }

      public static Parser<OffsetPair> PARSER =
          new AbstractParser<OffsetPair>() {
        public OffsetPair parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new OffsetPair(input, extensionRegistry);
        }
      };

      @java.lang.Override
      public Parser<OffsetPair> getParserForType() {
        return PARSER;
      }

      /**
       * Presence bits: 0x1 for bytes and 0x2 for machWords, set while parsing or copied in by
       * Builder.buildPartial.
       */
      private int bitField0_;
      public static final int BYTES_FIELD_NUMBER = 1;
      private int bytes_;
      public boolean hasBytes() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getBytes() {
        return bytes_;
      }

      public static final int MACHWORDS_FIELD_NUMBER = 2;
      private int machWords_;
      public boolean hasMachWords() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getMachWords() {
        return machWords_;
      }

      private void initFields() {
        bytes_ = 0;
        machWords_ = 0;
      }
      /**
       * Cache for isInitialized: -1 means not computed yet, 0 false and 1 true. The cache holds
       * because the fields never change after construction.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * Both required fields must be present; for example, a message parsed from tag 8 alone has
       * bytes but not machWords, so this yields false.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        if (!hasBytes()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasMachWords()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes only fields whose presence bit is set, in field-number order, then the unknown
       * fields. The leading getSerializedSize call fills the size cache.
       */
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeUInt32(1, bytes_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeUInt32(2, machWords_);
        }
        getUnknownFields().writeTo(output);
      }

      private int memoizedSerializedSize = -1;
      /**
       * Adds the tag-plus-varint size of each present field and the unknown fields, then caches
       * the total. For example, bytes = 1 and machWords = 300 give (1 + 1) + (1 + 2) = 5 bytes.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeUInt32Size(1, bytes_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeUInt32Size(2, machWords_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }

      private static final long serialVersionUID = 0L;
      /**
       * Java serialization goes through the base class's replacement object, which carries the
       * message in encoded form.
       */
      @java.lang.Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }

      /**
       * Each overload delegates to PARSER and so throws if a required field is missing.
       */
      public static OffsetPair parseFrom(
          com.google.protobuf.ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static OffsetPair parseFrom(
          com.google.protobuf.ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static OffsetPair parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static OffsetPair parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static OffsetPair parseFrom(InputStream input)
          throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static OffsetPair parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix before the message; at the end of the stream it returns null
       * instead of throwing.
       */
      public static OffsetPair parseDelimitedFrom(InputStream input)
          throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static OffsetPair parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static OffsetPair parseFrom(CodedInputStream input)
          throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static OffsetPair parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * newBuilder(prototype) and toBuilder start from an empty builder and merge every present
       * field of the given message.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder(OffsetPair prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }

      /**
       * A builder created with a parent reports its edits to that parent through onChanged, as
       * when an OffsetPair is edited inside a Variant builder.
       */
      @java.lang.Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable counterpart with its own fields and presence bits. buildPartial copies values into
       * a new message, so the builder stays usable after build.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder>
         implements OffsetPairOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return VariantClass.internal_static_branovia_func_calls_Variant_OffsetPair_descriptor;
        }

        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return VariantClass.internal_static_branovia_func_calls_Variant_OffsetPair_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  OffsetPair.class, Builder.class);
        }


        private Builder() {
          maybeForceBuilderInitialization();
        }

        private Builder(
            BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
          if (OffsetPair.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }

        /**
         * Resets each field to 0 and drops its presence bit, so a cleared builder fails
         * isInitialized.
         */
        public Builder clear() {
          super.clear();
          bytes_ = 0;
          bitField0_ = (bitField0_ & ~0x00000001);
          machWords_ = 0;
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }

        /**
         * Copies through buildPartial, so it works even while required fields are unset.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }

        public Descriptors.Descriptor
            getDescriptorForType() {
          return VariantClass.internal_static_branovia_func_calls_Variant_OffsetPair_descriptor;
        }

        public OffsetPair getDefaultInstanceForType() {
          return OffsetPair.getDefaultInstance();
        }

        /**
         * Throws UninitializedMessageException when bytes or machWords is unset; buildPartial
         * skips that check.
         */
        public OffsetPair build() {
          OffsetPair result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Copies values unconditionally and presence bits one by one, so an unset field carries 0
         * into the result but reports hasX false there.
         */
        public OffsetPair buildPartial() {
          OffsetPair result = new OffsetPair(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.bytes_ = bytes_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.machWords_ = machWords_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }

        /**
         * An OffsetPair takes the typed path; any other message falls back to the library's
         * reflective merge by field descriptor.
         */
        public Builder mergeFrom(Message other) {
          if (other instanceof OffsetPair) {
            return mergeFrom((OffsetPair)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Overwrites only the fields set in other: merging {machWords: 4} into {bytes: 8,
         * machWords: 2} gives {bytes: 8, machWords: 4}. Unknown fields are merged as well.
         */
        public Builder mergeFrom(OffsetPair other) {
          if (other == OffsetPair.getDefaultInstance()) return this;
          if (other.hasBytes()) {
            setBytes(other.getBytes());
          }
          if (other.hasMachWords()) {
            setMachWords(other.getMachWords());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }

        /**
         * Not cached like the message's version, because the builder's fields can still change.
         */
        public final boolean isInitialized() {
          if (!hasBytes()) {
            
            return false;
          }
          if (!hasMachWords()) {
            
            return false;
          }
          return true;
        }

        /**
         * Parses a whole OffsetPair and merges it. If parsing fails, the fields read before the
         * failure are still merged, in the finally block, before the exception propagates.
         */
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          OffsetPair parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (OffsetPair) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        /**
         * Same bit layout as the message: 0x1 for bytes and 0x2 for machWords.
         */
        private int bitField0_;

        private int bytes_ ;
        public boolean hasBytes() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public int getBytes() {
          return bytes_;
        }
        /**
         * Marks the field present and, through onChanged, tells any parent builder that it
         * changed.
         */
        public Builder setBytes(int value) {
          bitField0_ |= 0x00000001;
          bytes_ = value;
          onChanged();
          return this;
        }
        /**
         * Restores 0 and drops presence, so the next built message omits the field from writeTo.
         */
        public Builder clearBytes() {
          bitField0_ = (bitField0_ & ~0x00000001);
          bytes_ = 0;
          onChanged();
          return this;
        }

        private int machWords_ ;
        public boolean hasMachWords() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getMachWords() {
          return machWords_;
        }
        /**
         * Any int is accepted, including negatives, which are written as uint32 values above
         * 2147483647.
         */
        public Builder setMachWords(int value) {
          bitField0_ |= 0x00000002;
          machWords_ = value;
          onChanged();
          return this;
        }
        public Builder clearMachWords() {
          bitField0_ = (bitField0_ & ~0x00000002);
          machWords_ = 0;
          onChanged();
          return this;
        }

        
      }

      static {
        // Shared default instance with every presence bit clear, so it fails isInitialized.
        defaultInstance = new OffsetPair(true);
        defaultInstance.initFields();
      }

      
    }

    /**
     * Presence bits: 0x1 for number, 0x2 for bytes and 0x4 for type. pointersPath has no bit here;
     * an empty list stands for absence.
     */
    private int bitField0_;
    public static final int NUMBER_FIELD_NUMBER = 1;
    /**
     * A uint64 is held in a long, so values above Long.MAX_VALUE read back as negative.
     */
    private long number_;
    public boolean hasNumber() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public long getNumber() {
      return number_;
    }

    public static final int BYTES_FIELD_NUMBER = 2;
    private ByteString bytes_;
    public boolean hasBytes() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public ByteString getBytes() {
      return bytes_;
    }

    public static final int TYPE_FIELD_NUMBER = 3;
    private VariantType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public VariantType getType() {
      return type_;
    }

    public static final int POINTERSPATH_FIELD_NUMBER = 4;
    /**
     * Always unmodifiable: the empty list from initFields, the list wrapped when parsing ends, or
     * the list the builder hands over. The getters below therefore return it directly.
     */
    private List<OffsetPair> pointersPath_;
    public List<OffsetPair> getPointersPathList() {
      return pointersPath_;
    }
    public List<? extends OffsetPairOrBuilder>
        getPointersPathOrBuilderList() {
      return pointersPath_;
    }
    public int getPointersPathCount() {
      return pointersPath_.size();
    }
    public OffsetPair getPointersPath(int index) {
      return pointersPath_.get(index);
    }
    public OffsetPairOrBuilder getPointersPathOrBuilder(
        int index) {
      return pointersPath_.get(index);
    }

    private void initFields() {
      number_ = 0L;
      bytes_ = ByteString.EMPTY;
      type_ = VariantType.VOID_TYPE;
      pointersPath_ = Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Variant has no required fields of its own; it fails only when some pointersPath entry lacks
     * bytes or machWords. The result is cached in the same way as OffsetPair's.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      for (int i = 0; i < getPointersPathCount(); i++) {
        if (!getPointersPath(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Each pointersPath entry is written as field 4 with its own length prefix. The initial
     * getSerializedSize call caches the nested sizes that writeMessage reads for those prefixes.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeUInt64(1, number_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, bytes_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeEnum(3, type_.getNumber());
      }
      for (int i = 0; i < pointersPath_.size(); i++) {
        output.writeMessage(4, pointersPath_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * For example, number = 5 and type = POINTER with nothing else set costs (1 + 1) for field 1
     * plus (1 + 1) for field 3, 4 bytes in all. Each pointersPath entry adds its tag byte, a
     * length varint and its own size.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeUInt64Size(1, number_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, bytes_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeEnumSize(3, type_.getNumber());
      }
      for (int i = 0; i < pointersPath_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(4, pointersPath_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Each overload delegates to PARSER and fails if any nested OffsetPair lacks a required field.
     */
    public static Variant parseFrom(
        com.google.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Variant parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Variant parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Variant parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Variant parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static Variant parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static Variant parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static Variant parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static Variant parseFrom(CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static Variant parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies a message's present fields into a fresh builder; toBuilder uses this for the current
     * instance.
     */
    public static Builder newBuilder(Variant prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Keeps pointersPath in one of two forms: a plain list while pointersPathBuilder_ is null, or
     * a RepeatedFieldBuilder once nested builders have been requested. Each list method checks
     * which form is active.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements VariantOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VariantClass.internal_static_branovia_func_calls_Variant_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VariantClass.internal_static_branovia_func_calls_Variant_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Variant.class, Builder.class);
      }


      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library's alwaysUseFieldBuilders flag is set, switches to the
       * RepeatedFieldBuilder form at construction.
       */
      private void maybeForceBuilderInitialization() {
        if (Variant.alwaysUseFieldBuilders) {
          getPointersPathFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Also empties pointersPath in whichever form is active. In plain form it drops bit 0x8
       * along with the list.
       */
      public Builder clear() {
        super.clear();
        number_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000001);
        bytes_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        type_ = VariantType.VOID_TYPE;
        bitField0_ = (bitField0_ & ~0x00000004);
        if (pointersPathBuilder_ == null) {
          pointersPath_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          pointersPathBuilder_.clear();
        }
        return this;
      }

      /**
       * Copies through buildPartial, so incomplete nested entries do not make it throw.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return VariantClass.internal_static_branovia_func_calls_Variant_descriptor;
      }

      public Variant getDefaultInstanceForType() {
        return Variant.getDefaultInstance();
      }

      /**
       * Can fail only through nested entries, for example a single pointersPath entry with bytes
       * set but no machWords.
       */
      public Variant build() {
        Variant result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each scalar field and its presence bit. The pointersPath list is handed over rather
       * than copied.
       */
      public Variant buildPartial() {
        Variant result = new Variant(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.number_ = number_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.bytes_ = bytes_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.type_ = type_;
        if (pointersPathBuilder_ == null) {
          // The list is frozen and bit 0x8 cleared, so the built message and this builder share
          // it. The next edit here copies it through ensurePointersPathIsMutable instead of
          // changing the built message.
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            pointersPath_ = Collections.unmodifiableList(pointersPath_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.pointersPath_ = pointersPath_;
        } else {
          result.pointersPath_ = pointersPathBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * A Variant takes the typed path below; any other message uses the library's reflective
       * merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof Variant) {
          return mergeFrom((Variant)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Scalar fields present in other overwrite these. Entries of other's pointersPath are
       * appended after the existing ones, so [a] merged with [b, c] gives [a, b, c].
       */
      public Builder mergeFrom(Variant other) {
        if (other == Variant.getDefaultInstance()) return this;
        if (other.hasNumber()) {
          setNumber(other.getNumber());
        }
        if (other.hasBytes()) {
          setBytes(other.getBytes());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (pointersPathBuilder_ == null) {
          if (!other.pointersPath_.isEmpty()) {
            // An empty local list is replaced by other's unmodifiable list without copying. Bit
            // 0x8 is cleared, so a later edit copies the list first.
            if (pointersPath_.isEmpty()) {
              pointersPath_ = other.pointersPath_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensurePointersPathIsMutable();
              pointersPath_.addAll(other.pointersPath_);
            }
            onChanged();
          }
        } else {
          if (!other.pointersPath_.isEmpty()) {
            // An empty field builder is dropped so other's list can be shared in plain form. The
            // field builder is recreated only when alwaysUseFieldBuilders requires it.
            if (pointersPathBuilder_.isEmpty()) {
              pointersPathBuilder_.dispose();
              pointersPathBuilder_ = null;
              pointersPath_ = other.pointersPath_;
              bitField0_ = (bitField0_ & ~0x00000008);
              pointersPathBuilder_ = 
                Variant.alwaysUseFieldBuilders ?
                   getPointersPathFieldBuilder() : null;
            } else {
              pointersPathBuilder_.addAllMessages(other.pointersPath_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Checks each entry in either list form. The result is not cached, since the builder keeps
       * changing.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getPointersPathCount(); i++) {
          if (!getPointersPath(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }

      /**
       * On a parse error, the entries and fields read so far are merged before the exception
       * propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        Variant parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Variant) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bits 0x1 to 0x4 mirror field presence. Bit 0x8 instead means that pointersPath_ is an
       * ArrayList this builder owns and may change in place.
       */
      private int bitField0_;

      private long number_ ;
      public boolean hasNumber() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getNumber() {
        return number_;
      }
      /**
       * Marks number present even for 0, so the value is still written.
       */
      public Builder setNumber(long value) {
        bitField0_ |= 0x00000001;
        number_ = value;
        onChanged();
        return this;
      }
      public Builder clearNumber() {
        bitField0_ = (bitField0_ & ~0x00000001);
        number_ = 0L;
        onChanged();
        return this;
      }

      private ByteString bytes_ = ByteString.EMPTY;
      public boolean hasBytes() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public ByteString getBytes() {
        return bytes_;
      }
      /**
       * null is refused. clearBytes is the way to unset the field.
       */
      public Builder setBytes(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        bytes_ = value;
        onChanged();
        return this;
      }
      public Builder clearBytes() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores the default instance's value, which initFields set to ByteString.EMPTY.
        bytes_ = getDefaultInstance().getBytes();
        onChanged();
        return this;
      }

      private VariantType type_ = VariantType.VOID_TYPE;
      public boolean hasType() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public VariantType getType() {
        return type_;
      }
      /**
       * Only VariantType constants can be set here. A number outside the enum survives only in
       * unknown fields from parsing.
       */
      public Builder setType(VariantType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        type_ = value;
        onChanged();
        return this;
      }
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000004);
        type_ = VariantType.VOID_TYPE;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared immutable empty list; ensurePointersPathIsMutable copies it before
       * the first change.
       */
      private List<OffsetPair> pointersPath_ =
        Collections.emptyList();
      /**
       * Copies into a new ArrayList only while bit 0x8 is clear. Repeated edits therefore copy
       * once, and a list shared with a built message or another Variant is never changed in place.
       */
      private void ensurePointersPathIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          pointersPath_ = new ArrayList<OffsetPair>(pointersPath_);
          bitField0_ |= 0x00000008;
         }
      }

      /**
       * Non-null once nested builders are in use. From then on pointersPath_ is null and all
       * access goes through this.
       */
      private RepeatedFieldBuilder<
          OffsetPair, OffsetPair.Builder, OffsetPairOrBuilder> pointersPathBuilder_;

      /**
       * In plain form it returns an unmodifiable view, so callers cannot change the list behind
       * the copy-on-write bit.
       */
      public List<OffsetPair> getPointersPathList() {
        if (pointersPathBuilder_ == null) {
          return Collections.unmodifiableList(pointersPath_);
        } else {
          return pointersPathBuilder_.getMessageList();
        }
      }
      public int getPointersPathCount() {
        if (pointersPathBuilder_ == null) {
          return pointersPath_.size();
        } else {
          return pointersPathBuilder_.getCount();
        }
      }
      /**
       * An index outside 0 to count-1 throws IndexOutOfBoundsException from the list or the field
       * builder.
       */
      public OffsetPair getPointersPath(int index) {
        if (pointersPathBuilder_ == null) {
          return pointersPath_.get(index);
        } else {
          return pointersPathBuilder_.getMessage(index);
        }
      }
      /**
       * Copies the list first if it is shared, then replaces the entry at index.
       */
      public Builder setPointersPath(
          int index, OffsetPair value) {
        if (pointersPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePointersPathIsMutable();
          pointersPath_.set(index, value);
          onChanged();
        } else {
          pointersPathBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Builds builderForValue straight away, so this throws if that OffsetPair lacks a required
       * field, and later changes to builderForValue are not seen.
       */
      public Builder setPointersPath(
          int index, OffsetPair.Builder builderForValue) {
        if (pointersPathBuilder_ == null) {
          ensurePointersPathIsMutable();
          pointersPath_.set(index, builderForValue.build());
          onChanged();
        } else {
          pointersPathBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Copies a shared list before appending, so earlier built messages keep their entries.
       */
      public Builder addPointersPath(OffsetPair value) {
        if (pointersPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePointersPathIsMutable();
          pointersPath_.add(value);
          onChanged();
        } else {
          pointersPathBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addPointersPath(
          int index, OffsetPair value) {
        if (pointersPathBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePointersPathIsMutable();
          pointersPath_.add(index, value);
          onChanged();
        } else {
          pointersPathBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addPointersPath(
          OffsetPair.Builder builderForValue) {
        if (pointersPathBuilder_ == null) {
          ensurePointersPathIsMutable();
          pointersPath_.add(builderForValue.build());
          onChanged();
        } else {
          pointersPathBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addPointersPath(
          int index, OffsetPair.Builder builderForValue) {
        if (pointersPathBuilder_ == null) {
          ensurePointersPathIsMutable();
          pointersPath_.add(index, builderForValue.build());
          onChanged();
        } else {
          pointersPathBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Copies a shared list first, then appends the values in iteration order through the base
       * class helper.
       */
      public Builder addAllPointersPath(
          Iterable<? extends OffsetPair> values) {
        if (pointersPathBuilder_ == null) {
          ensurePointersPathIsMutable();
          super.addAll(values, pointersPath_);
          onChanged();
        } else {
          pointersPathBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Swaps in the shared empty list instead of clearing in place, because the current list may
       * be shared with a built message.
       */
      public Builder clearPointersPath() {
        if (pointersPathBuilder_ == null) {
          pointersPath_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
        } else {
          pointersPathBuilder_.clear();
        }
        return this;
      }
      /**
       * Copies a shared list before removing; later entries shift down by one.
       */
      public Builder removePointersPath(int index) {
        if (pointersPathBuilder_ == null) {
          ensurePointersPathIsMutable();
          pointersPath_.remove(index);
          onChanged();
        } else {
          pointersPathBuilder_.remove(index);
        }
        return this;
      }
      /**
       * The first call switches the builder to field-builder form. Edits through the returned
       * OffsetPair.Builder appear in this Variant's next build.
       */
      public OffsetPair.Builder getPointersPathBuilder(
          int index) {
        return getPointersPathFieldBuilder().getBuilder(index);
      }
      public OffsetPairOrBuilder getPointersPathOrBuilder(
          int index) {
        if (pointersPathBuilder_ == null) {
          // In plain form this is the stored OffsetPair itself; in field-builder form it may be a
          // live builder.
          return pointersPath_.get(index);  } else {
          return pointersPathBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * In field-builder form the list can include live builders, so entries can change after this
       * returns.
       */
      public List<? extends OffsetPairOrBuilder>
           getPointersPathOrBuilderList() {
        if (pointersPathBuilder_ != null) {
          return pointersPathBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(pointersPath_);
        }
      }
      /**
       * Appends an empty entry and returns its builder. Until bytes and machWords are set on it,
       * Variant.build throws.
       */
      public OffsetPair.Builder addPointersPathBuilder() {
        return getPointersPathFieldBuilder().addBuilder(
            OffsetPair.getDefaultInstance());
      }
      public OffsetPair.Builder addPointersPathBuilder(
          int index) {
        return getPointersPathFieldBuilder().addBuilder(
            index, OffsetPair.getDefaultInstance());
      }
      public List<OffsetPair.Builder> 
           getPointersPathBuilderList() {
        return getPointersPathFieldBuilder().getBuilderList();
      }
      /**
       * One-way switch to field-builder form. It hands the current list and its ownership bit 0x8
       * to a new RepeatedFieldBuilder linked to this builder's parent, then nulls pointersPath_ so
       * nothing reads the old list.
       */
      private RepeatedFieldBuilder<
          OffsetPair, OffsetPair.Builder, OffsetPairOrBuilder>
          getPointersPathFieldBuilder() {
        if (pointersPathBuilder_ == null) {
          pointersPathBuilder_ = new RepeatedFieldBuilder<
              OffsetPair, OffsetPair.Builder, OffsetPairOrBuilder>(
                  pointersPath_,
                  ((bitField0_ & 0x00000008) == 0x00000008),
                  getParentForChildren(),
                  isClean());
          pointersPath_ = null;
        }
        return pointersPathBuilder_;
      }

      
    }

    static {
      // Created once during class initialization; getDefaultInstance and the builders' merge
      // shortcut depend on this single instance.
      defaultInstance = new Variant(true);
      defaultInstance.initFields();
    }

    /**
     * Read-only view shared by OffsetPair and OffsetPair.Builder, so code can read either without
     * building.
     */
    public interface OffsetPairOrBuilder extends MessageOrBuilder {
      boolean hasBytes();

      int getBytes();

      boolean hasMachWords();

      int getMachWords();
    }
  }

  /**
   * Read-only view shared by Variant and Variant.Builder, covering every field including the
   * nested list accessors.
   */
  public interface VariantOrBuilder extends MessageOrBuilder {
    boolean hasNumber();

    long getNumber();

    boolean hasBytes();

    ByteString getBytes();

    boolean hasType();

    Variant.VariantType getType();

    List<Variant.OffsetPair> getPointersPathList();

    Variant.OffsetPair getPointersPath(int index);

    int getPointersPathCount();

    List<? extends Variant.OffsetPairOrBuilder> getPointersPathOrBuilderList();

    Variant.OffsetPairOrBuilder getPointersPathOrBuilder(int index);
  }

  /**
   * Set once by the assigner in the static initializer below. Every getDescriptor and
   * accessor-table method reads these fields.
   */
  private static Descriptors.Descriptor
    internal_static_branovia_func_calls_Variant_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_func_calls_Variant_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_branovia_func_calls_Variant_OffsetPair_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_func_calls_Variant_OffsetPair_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor for the types above. Its field numbers and enum orders must agree
    // with the tag cases, FIELD_NUMBER constants and enum indexes in this file.
    String[] descriptorData = {
      "\n branovia/func_calls/variant.proto\022\022intig" +
      "ua.func_calls\"\323\003\n\007Variant\022\016\n\006number\030\001 \001(" +
      "\004\022\r\n\005bytes\030\002 \001(\014\0225\n\004type\030\003 \001(\0162\'.branovia" +
      ".func_calls.Variant.VariantType\022<\n\014point" +
      "ersPath\030\004 \003(\0132&.branovia.func_calls.Varia" +
      "nt.OffsetPair\032.\n\nOffsetPair\022\r\n\005bytes\030\001 " +
      "\002(\r\022\021\n\tmachWords\030\002 \002(\r\"1\n\nStringType\022\017\n\013" +
      "ANSI_STRING\020\000\022\022\n\016UNICODE_STRING\020\001\"\320\001\n\013V" +
      "ariantType\022\r\n\tVOID_TYPE\020\000\022\t\n\005UINT8\020\001\022\t\n" +
      "\005SINT8\020\002\022\n\n\006UINT16\020\003\022\n\n\006SINT16\020\004\022\n\n\006UINT3" +
      "2\020\005\022\n\n\006SINT32\020\006\022\n\n\006UINT64\020\007\022\n\n\006SINT64\020\010\022" +
      "\t\n\005FLOAT\020\t\022\n\n\006DOUBLE\020\n\022\016\n\nLONGDOUBLE\020\013\022\n" +
      "\n\006BUFFER\020\014\022\013\n\007POINTER\020\r\022\n\n\006SIZE_T\020\016\022\010\n\004B" +
      "OOL\020\017B\"\n\022com.branovia.configB\014VariantCla" +
      "ss"
    };
    // Called by the library once the file descriptor is built. It stores that descriptor, takes
    // Variant as message type 0 and OffsetPair as Variant's nested type 0, and builds accessor
    // tables whose name lists follow field order. Returning null supplies no extension registry.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
      public ExtensionRegistry assignDescriptors(
          Descriptors.FileDescriptor root) {
        descriptor = root;
        internal_static_branovia_func_calls_Variant_descriptor =
          getDescriptor().getMessageTypes().get(0);
        internal_static_branovia_func_calls_Variant_fieldAccessorTable = new
          GeneratedMessage.FieldAccessorTable(
            internal_static_branovia_func_calls_Variant_descriptor,
            new String[] { "Number", "Bytes", "Type", "PointersPath", });
        internal_static_branovia_func_calls_Variant_OffsetPair_descriptor =
          internal_static_branovia_func_calls_Variant_descriptor.getNestedTypes().get(0);
        internal_static_branovia_func_calls_Variant_OffsetPair_fieldAccessorTable = new
          GeneratedMessage.FieldAccessorTable(
            internal_static_branovia_func_calls_Variant_OffsetPair_descriptor,
            new String[] { "Bytes", "MachWords", });
        return null;
      }
    };
    // Runs during class initialization with no dependency files, so the descriptors are set before
    // any other member of VariantClass can be used.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

  
}
