/*
 * Defines four protocol buffer message types with their builders: RestartConfig holds three
 * optional unsigned counts, EventHandler pairs a required handler kind with an optional
 * RestartConfig, Monitor pairs a required monitor kind with a list of EventHandlers and an
 * optional ThrottleCfg from Sandbox, and MonitorsList holds a list of Monitors. Bytes come in
 * through each type's PARSER, whose private stream constructor fills fields tag by tag. Bytes go
 * out through writeTo, which first caches sizes with getSerializedSize. Builders keep mutable
 * state and buildPartial hands it to a new immutable message. The static block at the end builds
 * the file descriptor that every getDescriptor and field accessor table reads.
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
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;
import com.branovia.config.Sandbox.ThrottleCfg;
import com.branovia.config.Sandbox.ThrottleCfgOrBuilder;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Monitors {
  /**
   * Only holds nested types and static descriptor state, so the private constructor keeps it from
   * ever being instantiated.
   */
  private Monitors() {}
  /**
   * The body is empty, so calling it leaves the registry unchanged; none of these messages declare
   * extensions.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Immutable message with three optional uint32 counts; each has its own presence bit in
   * bitField0_, so an explicit 0 and an absent value can be told apart.
   */
  public static final class RestartConfig extends
      GeneratedMessage
      implements RestartConfigOrBuilder {
    /**
     * Used by Builder.buildPartial; only unknown fields are taken here, and buildPartial assigns
     * the field values and presence bits right after this returns.
     */
    private RestartConfig(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block to create the shared default instance; initFields is called
     * there afterwards to set the zero values.
     */
    private RestartConfig(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared, field-less instance returned wherever an unset RestartConfig is needed; builders
     * compare against it by identity to skip no-op merges.
     */
    private static final RestartConfig defaultInstance;
    public static RestartConfig getDefaultInstance() {
      return defaultInstance;
    }

    public RestartConfig getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @java.lang.Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one message from the stream until tag 0 or an end-group tag; each field case
     * overwrites the previous value, so when a field appears twice the last one wins.
     */
    private RestartConfig(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Sets every field to 0 before reading, so fields absent from the input read as 0 while
      // their presence bits stay clear.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by three, ORed with the wire type; 8 is field 1
          // as a varint, 16 is field 2 and 24 is field 3, and readTag returns 0 at end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Any tag not handled below is kept in unknownFields so it survives a later writeTo;
              // parseUnknownField returns false on an end-group tag, which ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              bitField0_ |= 0x00000001;
              // readUInt32 yields the raw 32 bits as a Java int, so values above Integer.MAX_VALUE
              // come back negative; for example 4294967295 on the wire reads as -1.
              delay_ = input.readUInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              limit_ = input.readUInt32();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              period_ = input.readUInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message so a builder's mergeFrom can keep the fields read
        // before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Any other I/O failure is rewrapped so callers only see InvalidProtocolBufferException,
        // again carrying the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even a partial message ends up with an
        // immutable unknown-field set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Returns the descriptor slot that the static block at the end of Monitors fills; it is null
      // only if that block has not finished.
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_RestartConfig_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Ties reflective access for this type to its accessor table;
      // ensureFieldAccessorsInitialized binds the table to the message and builder classes on
      // first use.
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_RestartConfig_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RestartConfig.class, Builder.class);
    }

    /**
     * Single entry point behind every parseFrom overload; parsePartialFrom skips the
     * required-field check, which AbstractParser's parseFrom methods add afterwards.
     */
    public static Parser<RestartConfig> PARSER =
        new AbstractParser<RestartConfig>() {
      public RestartConfig parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RestartConfig(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public Parser<RestartConfig> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x1 for delay, 0x2 for limit, 0x4 for period; the getters return the stored
     * value whether or not the bit is set.
     */
    private int bitField0_;
    public static final int DELAY_FIELD_NUMBER = 1;
    private int delay_;
    
    /**
     * True only when delay was read from input or set on the builder, even if its value is 0.
     */
    public boolean hasDelay() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    
    public int getDelay() {
      return delay_;
    }

    public static final int LIMIT_FIELD_NUMBER = 2;
    private int limit_;
    
    public boolean hasLimit() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    
    public int getLimit() {
      return limit_;
    }

    public static final int PERIOD_FIELD_NUMBER = 3;
    private int period_;
    
    public boolean hasPeriod() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    
    public int getPeriod() {
      return period_;
    }

    /**
     * Zero defaults shared by the parsing constructor and the default instance.
     */
    private void initFields() {
      delay_ = 0;
      limit_ = 0;
      period_ = 0;
    }
    /**
     * Cache for isInitialized: -1 means not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * No field here is required, so the first call stores 1 and every call returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Calls getSerializedSize first to fill the size cache, then writes only the fields whose
     * presence bit is set, in ascending field number, followed by the preserved unknown fields.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeUInt32(1, delay_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeUInt32(2, limit_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt32(3, period_);
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * Computes the encoded size once and caches it, which is sound because the message is
     * immutable. For example, with only delay set to 300 the size is one tag byte plus a two-byte
     * varint, 3 in total.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeUInt32Size(1, delay_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeUInt32Size(2, limit_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeUInt32Size(3, period_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Java serialization is routed through the superclass's replacement object, which stands in
     * for this message in the stream.
     */
    @java.lang.Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Each parseFrom overload hands its input to PARSER and throws InvalidProtocolBufferException
     * when the bytes are malformed.
     */
    public static RestartConfig parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RestartConfig parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RestartConfig parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RestartConfig parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RestartConfig parseFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RestartConfig parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream; returns null when the stream is already at its end.
     */
    public static RestartConfig parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static RestartConfig parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static RestartConfig parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RestartConfig parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Starts from an empty builder with no presence bits set.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields that are set in the prototype, together with its unknown fields,
     * through mergeFrom.
     */
    public static Builder newBuilder(RestartConfig prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Creates a builder tied to a parent builder so that changes made through it mark the parent
     * as changed.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of RestartConfig; it has its own presence bits with the same layout as
     * the message's.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements RestartConfigOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_RestartConfig_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Binds this type's accessor table to RestartConfig and its Builder for reflective reads
        // and writes.
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_RestartConfig_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RestartConfig.class, RestartConfig.Builder.class);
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
       * RestartConfig has no message-typed fields, so there are no nested field builders to create
       * and the body is empty.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets each value to 0 and clears its presence bit, so after clear() every has method
       * returns false.
       */
      public Builder clear() {
        super.clear();
        delay_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        limit_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        period_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      /**
       * Copies through a partial build, so fields left unset in this builder stay unset in the
       * clone.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_RestartConfig_descriptor;
      }

      public RestartConfig getDefaultInstanceForType() {
        return RestartConfig.getDefaultInstance();
      }

      /**
       * Checks required fields before returning; RestartConfig has none, so this never throws.
       */
      public RestartConfig build() {
        RestartConfig result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies all three values unconditionally but only the presence bits that are set. For
       * example, with bitField0_ 0x5 the result has delay and period present and limit absent,
       * even though limit_ is still copied.
       */
      public RestartConfig buildPartial() {
        RestartConfig result = new RestartConfig(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.delay_ = delay_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.limit_ = limit_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.period_ = period_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Same-type input takes the typed merge below; any other message is merged reflectively by
       * the superclass.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof RestartConfig) {
          return mergeFrom((RestartConfig)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Returns early on the shared default instance, which has nothing set. Only fields present
       * in other overwrite this builder: with delay 5 and limit 7 here and only limit 2 in other,
       * the result is delay 5, limit 2.
       */
      public Builder mergeFrom(RestartConfig other) {
        if (other == RestartConfig.getDefaultInstance()) return this;
        if (other.hasDelay()) {
          setDelay(other.getDelay());
        }
        if (other.hasLimit()) {
          setLimit(other.getLimit());
        }
        if (other.hasPeriod()) {
          setPeriod(other.getPeriod());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a whole message and merges it in; if parsing fails, whatever was read before the
       * error is still merged in the finally block before the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        RestartConfig parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (RestartConfig) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits: 0x1 delay, 0x2 limit, 0x4 period.
       */
      private int bitField0_;

      private int delay_ ;
      
      public boolean hasDelay() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      
      public int getDelay() {
        return delay_;
      }
      
      /**
       * Accepts any int, including negative ones that encode large unsigned values; onChanged
       * notifies a parent builder, if any.
       */
      public Builder setDelay(int value) {
        bitField0_ |= 0x00000001;
        delay_ = value;
        onChanged();
        return this;
      }
      
      /**
       * Clears the presence bit and resets to 0, so a later buildPartial leaves delay out of
       * writeTo.
       */
      public Builder clearDelay() {
        bitField0_ = (bitField0_ & ~0x00000001);
        delay_ = 0;
        onChanged();
        return this;
      }

      private int limit_ ;
      
      public boolean hasLimit() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      
      public int getLimit() {
        return limit_;
      }
      
      /**
       * Sets limit and marks it present; the value is stored exactly as given.
       */
      public Builder setLimit(int value) {
        bitField0_ |= 0x00000002;
        limit_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearLimit() {
        bitField0_ = (bitField0_ & ~0x00000002);
        limit_ = 0;
        onChanged();
        return this;
      }

      private int period_ ;
      
      public boolean hasPeriod() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      
      public int getPeriod() {
        return period_;
      }
      
      /**
       * Sets period and marks it present; as with the other counts, a value of 0 still counts as
       * present.
       */
      public Builder setPeriod(int value) {
        bitField0_ |= 0x00000004;
        period_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearPeriod() {
        bitField0_ = (bitField0_ & ~0x00000004);
        period_ = 0;
        onChanged();
        return this;
      }

    }

    static {
      // Builds the shared default instance with all counts at zero and no presence bits set.
      defaultInstance = new RestartConfig(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Read-only view shared by RestartConfig and its Builder, so code can read either one through a
   * single type.
   */
  public interface RestartConfigOrBuilder
      extends MessageOrBuilder {

    boolean hasDelay();
    int getDelay();

    boolean hasLimit();
    int getLimit();

    boolean hasPeriod();
    int getPeriod();
  }
  /**
   * Immutable message pairing a required handler kind with an optional RestartConfig.
   */
  public static final class EventHandler extends
      GeneratedMessage
      implements EventHandlerOrBuilder {
    private EventHandler(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the default instance, whose fields initFields sets in the static block.
     */
    private EventHandler(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final EventHandler defaultInstance;
    public static EventHandler getDefaultInstance() {
      return defaultInstance;
    }

    public EventHandler getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @java.lang.Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses one EventHandler; field 1 is a varint enum and field 2 is a length-delimited
     * RestartConfig.
     */
    private EventHandler(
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
              // An enum number this code does not know, such as 5, makes valueOf return null; the
              // raw number is then kept as unknown field 1, and since hasType stays false the
              // message fails isInitialized.
              int rawValue = input.readEnum();
              HandlerType value = HandlerType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                type_ = value;
              }
              break;
            }
            // Tag 18 is field 2 with the length-delimited wire type; if it appears more than once,
            // later copies are merged into the earlier one rather than replacing it.
            case 18: {
              RestartConfig.Builder subBuilder = null;
              // Only when restart was already read is its current value turned into a builder to
              // merge the new occurrence into.
              if (((bitField0_ & 0x00000002) == 0x00000002)) {
                subBuilder = restart_.toBuilder();
              }
              restart_ = input.readMessage(RestartConfig.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(restart_);
                restart_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000002;
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The message is handed back in its partial state, with whatever type and restart were
        // read so far.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_EventHandler_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_EventHandler_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              EventHandler.class, Builder.class);
    }

    public static Parser<EventHandler> PARSER =
        new AbstractParser<EventHandler>() {
      public EventHandler parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new EventHandler(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public Parser<EventHandler> getParserForType() {
      return PARSER;
    }

    
    /**
     * Kinds of handler. index is the position among the descriptor's values and value is the
     * number on the wire; here the two happen to be equal.
     */
    public enum HandlerType
        implements ProtocolMessageEnum {
      
      STOP_VAGENT(0, 0),
      
      CONDITIONAL_RESTART(1, 1),
      ;

      
      public static final int STOP_VAGENT_VALUE = 0;
      
      public static final int CONDITIONAL_RESTART_VALUE = 1;


      public final int getNumber() { return value; }

      /**
       * Maps a wire number to a constant and returns null for any other number, which callers must
       * check, as the parsing constructor does.
       */
      public static HandlerType valueOf(int value) {
        switch (value) {
          case 0: return STOP_VAGENT;
          case 1: return CONDITIONAL_RESTART;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<HandlerType>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Lookup by wire number for protobuf internals; it uses the same rules as valueOf(int),
       * including null for unknown numbers.
       */
      private static Internal.EnumLiteMap<HandlerType>
          internalValueMap =
            new Internal.EnumLiteMap<HandlerType>() {
              public HandlerType findValueByNumber(int number) {
                return HandlerType.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Uses index rather than the wire number to pick the matching value descriptor.
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // The enum descriptor is the first enum type nested in EventHandler's descriptor.
        return com.branovia.config.Monitors.EventHandler.getDescriptor().getEnumTypes().get(0);
      }

      private static final HandlerType[] VALUES = values();

      /**
       * Rejects descriptors of any other enum type, then maps by position through the cached
       * VALUES array.
       */
      public static HandlerType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private HandlerType(int index, int value) {
        this.index = index;
        this.value = value;
      }

    }

    /**
     * Presence bits: 0x1 for type, 0x2 for restart.
     */
    private int bitField0_;
    public static final int TYPE_FIELD_NUMBER = 1;
    private HandlerType type_;
    
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    
    /**
     * Returns STOP_VAGENT when type is unset, so use hasType to tell an explicit STOP_VAGENT from
     * a missing value.
     */
    public HandlerType getType() {
      return type_;
    }

    public static final int RESTART_FIELD_NUMBER = 2;
    private RestartConfig restart_;
    
    public boolean hasRestart() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    
    /**
     * Never null: returns the shared RestartConfig default instance when restart is unset.
     */
    public RestartConfig getRestart() {
      return restart_;
    }
    
    public RestartConfigOrBuilder getRestartOrBuilder() {
      return restart_;
    }

    /**
     * Defaults used before parsing and by the default instance: STOP_VAGENT and an empty
     * RestartConfig.
     */
    private void initFields() {
      type_ = HandlerType.STOP_VAGENT;
      restart_ = RestartConfig.getDefaultInstance();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * type is the only required field; restart needs no check because RestartConfig's
     * isInitialized always returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes type as its wire number and restart as a length-prefixed nested message, each only
     * when its presence bit is set.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(2, restart_);
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * For example, type CONDITIONAL_RESTART and a restart of 3 bytes give 2 bytes for the enum
     * plus tag, length and body 1+1+3 for restart, 7 in total.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeEnumSize(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeMessageSize(2, restart_);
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
     * All parse overloads delegate to PARSER, whose parseFrom methods reject input that lacks the
     * required type.
     */
    public static EventHandler parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static EventHandler parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static EventHandler parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static EventHandler parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static EventHandler parseFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static EventHandler parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static EventHandler parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static EventHandler parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static EventHandler parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static EventHandler parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype's set fields; restart is merged into this builder's empty default
     * through mergeRestart.
     */
    public static Builder newBuilder(EventHandler prototype) {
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
     * Builder for EventHandler. restart lives either in restart_ or in restartBuilder_, never
     * both, depending on whether a nested builder has been requested.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements EventHandlerOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_EventHandler_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_EventHandler_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                EventHandler.class, Builder.class);
      }

      
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Parented builders report changes to the parent through onChanged.
       */
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library forces field builders, restart switches to nested-builder mode from the
       * start.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getRestartFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * In nested mode the nested builder is cleared in place, so builders handed out by
       * getRestartBuilder stay attached.
       */
      public Builder clear() {
        super.clear();
        type_ = HandlerType.STOP_VAGENT;
        bitField0_ = (bitField0_ & ~0x00000001);
        if (restartBuilder_ == null) {
          restart_ = RestartConfig.getDefaultInstance();
        } else {
          restartBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_EventHandler_descriptor;
      }

      public EventHandler getDefaultInstanceForType() {
        return EventHandler.getDefaultInstance();
      }

      /**
       * Throws when type was never set, because the result would fail isInitialized.
       */
      public EventHandler build() {
        EventHandler result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies type and the presence bits; restart comes from the nested builder when one exists,
       * otherwise from restart_ directly.
       */
      public EventHandler buildPartial() {
        EventHandler result = new EventHandler(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        if (restartBuilder_ == null) {
          result.restart_ = restart_;
        } else {
          result.restart_ = restartBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof EventHandler) {
          return mergeFrom((EventHandler)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * type is overwritten when present in other, while restart is merged field by field through
       * mergeRestart instead of being replaced.
       */
      public Builder mergeFrom(EventHandler other) {
        if (other == EventHandler.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasRestart()) {
          mergeRestart(other.getRestart());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Mirrors the message check: false until setType has been called.
       */
      public final boolean isInitialized() {
        if (!hasType()) {
          
          return false;
        }
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        EventHandler parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The cast is safe because this PARSER only creates EventHandler instances.
          parsedMessage = (EventHandler) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      private int bitField0_;

      /**
       * Starts at STOP_VAGENT while hasType is false, matching the message's unset default.
       */
      private HandlerType type_ = HandlerType.STOP_VAGENT;
      
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      
      public HandlerType getType() {
        return type_;
      }
      
      /**
       * Null is rejected up front; clearType is the way to unset the field.
       */
      public Builder setType(HandlerType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        type_ = value;
        onChanged();
        return this;
      }
      
      /**
       * Resets the value to STOP_VAGENT and drops presence, so build() will throw until setType is
       * called again.
       */
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = HandlerType.STOP_VAGENT;
        onChanged();
        return this;
      }

      /**
       * Holds restart while no nested builder exists; it becomes null once getRestartFieldBuilder
       * creates restartBuilder_.
       */
      private RestartConfig restart_ = RestartConfig.getDefaultInstance();
      private SingleFieldBuilder<
          RestartConfig, RestartConfig.Builder, RestartConfigOrBuilder> restartBuilder_;
      
      public boolean hasRestart() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      
      /**
       * Reads from whichever holder is active, so the caller sees edits made through a builder
       * from getRestartBuilder.
       */
      public RestartConfig getRestart() {
        if (restartBuilder_ == null) {
          return restart_;
        } else {
          return restartBuilder_.getMessage();
        }
      }
      
      /**
       * Replaces restart entirely; in nested mode the nested builder takes the value.
       */
      public Builder setRestart(RestartConfig value) {
        if (restartBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          restart_ = value;
          onChanged();
        } else {
          restartBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      
      /**
       * The given builder is built at once, so later changes to it have no effect here.
       */
      public Builder setRestart(
          RestartConfig.Builder builderForValue) {
        if (restartBuilder_ == null) {
          restart_ = builderForValue.build();
          onChanged();
        } else {
          restartBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      
      /**
       * Merges only when restart is present and not the shared default; otherwise value is taken
       * as is. With delay 5 here and limit 3 in value, the result has delay 5 and limit 3.
       */
      public Builder mergeRestart(RestartConfig value) {
        if (restartBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
              restart_ != RestartConfig.getDefaultInstance()) {
            restart_ =
              RestartConfig.newBuilder(restart_).mergeFrom(value).buildPartial();
          } else {
            restart_ = value;
          }
          onChanged();
        } else {
          restartBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      
      /**
       * Restores the empty default and clears presence; in nested mode the nested builder is
       * emptied instead.
       */
      public Builder clearRestart() {
        if (restartBuilder_ == null) {
          restart_ = RestartConfig.getDefaultInstance();
          onChanged();
        } else {
          restartBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      /**
       * Marks restart present even if the caller never edits the returned builder, so the built
       * message will carry an empty restart.
       */
      public RestartConfig.Builder getRestartBuilder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getRestartFieldBuilder().getBuilder();
      }
      
      /**
       * Returns a live view, either the nested builder or the stored message, without building
       * anything.
       */
      public RestartConfigOrBuilder getRestartOrBuilder() {
        if (restartBuilder_ != null) {
          return restartBuilder_.getMessageOrBuilder();
        } else {
          return restart_;
        }
      }
      
      private SingleFieldBuilder<
          RestartConfig, RestartConfig.Builder, RestartConfigOrBuilder> 
          getRestartFieldBuilder() {
        // On first call the current restart_ value moves into a new SingleFieldBuilder linked to
        // this builder as parent, and restart_ is set to null so all later reads go through
        // restartBuilder_.
        if (restartBuilder_ == null) {
          restartBuilder_ = new SingleFieldBuilder<
              RestartConfig, RestartConfig.Builder, RestartConfigOrBuilder>(
                  restart_,
                  getParentForChildren(),
                  isClean());
          restart_ = null;
        }
        return restartBuilder_;
      }

    }

    static {
      // Default EventHandler: STOP_VAGENT, an empty restart and no presence bits, so it fails
      // isInitialized.
      defaultInstance = new EventHandler(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Read-only view shared by EventHandler and its Builder.
   */
  public interface EventHandlerOrBuilder
      extends MessageOrBuilder {

    boolean hasType();
    EventHandler.HandlerType getType();

    boolean hasRestart();
    RestartConfig getRestart();
    RestartConfigOrBuilder getRestartOrBuilder();
  }
  /**
   * Immutable message with a required monitor kind, any number of EventHandlers, and an optional
   * ThrottleCfg defined in Sandbox.
   */
  public static final class Monitor extends
      GeneratedMessage
      implements MonitorOrBuilder {
    private Monitor(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private Monitor(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final Monitor defaultInstance;
    public static Monitor getDefaultInstance() {
      return defaultInstance;
    }

    public Monitor getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @java.lang.Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses one Monitor; handlers are collected in arrival order into a list that is created only
     * when the first handler arrives.
     */
    private Monitor(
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
              // As for EventHandler, an unknown number is kept only as unknown field 1 and leaves
              // hasType false.
              int rawValue = input.readEnum();
              MonitorType value = MonitorType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                type_ = value;
              }
              break;
            }
            // Tag 18 is field 2, one handler per occurrence; mutable_bitField0_ bit 0x2 records
            // that handler_ has been replaced by a fresh ArrayList owned by this parse.
            case 18: {
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                handler_ = new ArrayList<EventHandler>();
                mutable_bitField0_ |= 0x00000002;
              }
              handler_.add(input.readMessage(EventHandler.PARSER, extensionRegistry));
              break;
            }
            // Tag 82 is field 10 with the length-delimited wire type (10 shifted left by three is
            // 80, plus 2); repeated occurrences merge into the earlier throttler.
            case 82: {
              ThrottleCfg.Builder subBuilder = null;
              // In the message, bit 0x2 marks throttler, unlike the builder, where 0x2 tracks
              // handler list ownership.
              if (((bitField0_ & 0x00000002) == 0x00000002)) {
                subBuilder = throttler_.toBuilder();
              }
              throttler_ = input.readMessage(ThrottleCfg.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(throttler_);
                throttler_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000002;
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
        // The handler list is wrapped as unmodifiable only if it was created during this parse;
        // otherwise it stays the empty list that initFields set.
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          handler_ = Collections.unmodifiableList(handler_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_Monitor_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_Monitor_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Monitor.class, Builder.class);
    }

    public static Parser<Monitor> PARSER =
        new AbstractParser<Monitor>() {
      public Monitor parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Monitor(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public Parser<Monitor> getParserForType() {
      return PARSER;
    }

    
    /**
     * Kinds of monitor; index is the descriptor position and value the wire number, equal for
     * every constant here.
     */
    public enum MonitorType
        implements ProtocolMessageEnum {
      
      PROCESS_EXIT_MONITOR(0, 0),
      
      THROTTLER(1, 1),
      
      AGENT_OPERATIONAL_STATE(2, 2),
      ;

      
      public static final int PROCESS_EXIT_MONITOR_VALUE = 0;
      
      public static final int THROTTLER_VALUE = 1;
      
      public static final int AGENT_OPERATIONAL_STATE_VALUE = 2;


      public final int getNumber() { return value; }

      /**
       * Returns null for any number other than 0, 1 or 2.
       */
      public static MonitorType valueOf(int value) {
        switch (value) {
          case 0: return PROCESS_EXIT_MONITOR;
          case 1: return THROTTLER;
          case 2: return AGENT_OPERATIONAL_STATE;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<MonitorType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<MonitorType>
          internalValueMap =
            new Internal.EnumLiteMap<MonitorType>() {
              public MonitorType findValueByNumber(int number) {
                return MonitorType.valueOf(number);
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
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Taken as the first enum type nested in Monitor's descriptor.
        return com.branovia.config.Monitors.Monitor.getDescriptor().getEnumTypes().get(0);
      }

      private static final MonitorType[] VALUES = values();

      /**
       * Throws IllegalArgumentException for a value descriptor of a different enum, even one with
       * the same names.
       */
      public static MonitorType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private MonitorType(int index, int value) {
        this.index = index;
        this.value = value;
      }

    }

    /**
     * Presence bits: 0x1 for type, 0x2 for throttler; the repeated handler field has no presence
     * bit and is empty when absent.
     */
    private int bitField0_;
    public static final int TYPE_FIELD_NUMBER = 1;
    private MonitorType type_;
    
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    
    public MonitorType getType() {
      return type_;
    }

    public static final int HANDLER_FIELD_NUMBER = 2;
    private List<EventHandler> handler_;
    
    /**
     * Returns the stored list itself rather than a copy.
     */
    public List<EventHandler> getHandlerList() {
      return handler_;
    }
    
    public List<? extends EventHandlerOrBuilder>
        getHandlerOrBuilderList() {
      return handler_;
    }
    
    public int getHandlerCount() {
      return handler_.size();
    }
    
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getHandlerCount() - 1.
     */
    public EventHandler getHandler(int index) {
      return handler_.get(index);
    }
    
    public EventHandlerOrBuilder getHandlerOrBuilder(
        int index) {
      return handler_.get(index);
    }

    public static final int THROTTLER_FIELD_NUMBER = 10;
    private ThrottleCfg throttler_;
    
    public boolean hasThrottler() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    
    /**
     * Never null: returns ThrottleCfg's default instance when throttler is unset.
     */
    public ThrottleCfg getThrottler() {
      return throttler_;
    }
    
    public ThrottleCfgOrBuilder getThrottlerOrBuilder() {
      return throttler_;
    }

    /**
     * Defaults before parsing: PROCESS_EXIT_MONITOR, an empty handler list and the default
     * ThrottleCfg.
     */
    private void initFields() {
      type_ = MonitorType.PROCESS_EXIT_MONITOR;
      handler_ = Collections.emptyList();
      throttler_ = ThrottleCfg.getDefaultInstance();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Fails if type is missing, if any handler lacks its type, or if a present throttler is itself
     * incomplete. One handler without a type therefore makes the whole Monitor fail, and the
     * result is cached.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      for (int i = 0; i < getHandlerCount(); i++) {
        if (!getHandler(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (hasThrottler()) {
        if (!getThrottler().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Each handler is written as its own field 2 record, in list order, so reading it back gives
     * the same order.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, type_.getNumber());
      }
      for (int i = 0; i < handler_.size(); i++) {
        output.writeMessage(2, handler_.get(i));
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(10, throttler_);
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * For example, type THROTTLER is 2 bytes and one handler whose body is 2 bytes costs tag,
     * length and body 1+1+2, giving 6 with no throttler.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeEnumSize(1, type_.getNumber());
      }
      for (int i = 0; i < handler_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, handler_.get(i));
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeMessageSize(10, throttler_);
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
     * All overloads delegate to PARSER; the full parseFrom forms reject a Monitor, or any handler,
     * without its type.
     */
    public static Monitor parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Monitor parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Monitor parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Monitor parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Monitor parseFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Monitor parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static Monitor parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static Monitor parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static Monitor parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Monitor parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Monitor prototype) {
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
     * Builder for Monitor. Bits: 0x1 type present, 0x2 handler_ is a private ArrayList this
     * builder may modify, 0x4 throttler present.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements MonitorOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_Monitor_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_Monitor_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Monitor.class, Builder.class);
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
       * When the library forces field builders, both handler and throttler start in nested-builder
       * mode.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getHandlerFieldBuilder();
          getThrottlerFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * The ownership bit 0x2 is cleared only in list mode; in nested mode the
       * RepeatedFieldBuilder owns the list and is cleared in place.
       */
      public Builder clear() {
        super.clear();
        type_ = MonitorType.PROCESS_EXIT_MONITOR;
        bitField0_ = (bitField0_ & ~0x00000001);
        if (handlerBuilder_ == null) {
          handler_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          handlerBuilder_.clear();
        }
        if (throttlerBuilder_ == null) {
          throttler_ = ThrottleCfg.getDefaultInstance();
        } else {
          throttlerBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_Monitor_descriptor;
      }

      public Monitor getDefaultInstanceForType() {
        return Monitor.getDefaultInstance();
      }

      /**
       * Throws if type is unset or any handler or present throttler is incomplete.
       */
      public Monitor build() {
        Monitor result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Builds the message from current state; afterwards the builder stays usable for further
       * edits.
       */
      public Monitor buildPartial() {
        Monitor result = new Monitor(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        // A list this builder owns is wrapped as unmodifiable and the ownership bit dropped,
        // because the result now shares it; the next edit copies it through
        // ensureHandlerIsMutable.
        if (handlerBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            handler_ = Collections.unmodifiableList(handler_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.handler_ = handler_;
        } else {
          result.handler_ = handlerBuilder_.build();
        }
        // Builder bit 0x4 becomes message bit 0x2, because the message numbers its throttler bit
        // differently.
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        if (throttlerBuilder_ == null) {
          result.throttler_ = throttler_;
        } else {
          result.throttler_ = throttlerBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof Monitor) {
          return mergeFrom((Monitor)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Handlers are appended rather than replaced: 2 handlers here plus 3 in other give 5, in
       * that order. type is overwritten when present and throttler merged when present.
       */
      public Builder mergeFrom(Monitor other) {
        if (other == Monitor.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (handlerBuilder_ == null) {
          if (!other.handler_.isEmpty()) {
            // An empty list here simply shares other's immutable list; the ownership bit is
            // cleared so a later edit copies it before changing anything.
            if (handler_.isEmpty()) {
              handler_ = other.handler_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureHandlerIsMutable();
              handler_.addAll(other.handler_);
            }
            onChanged();
          }
        } else {
          if (!other.handler_.isEmpty()) {
            // An empty nested builder is discarded and other's list adopted directly, avoiding a
            // builder per element; nested mode is re-entered only when field builders are forced.
            if (handlerBuilder_.isEmpty()) {
              handlerBuilder_.dispose();
              handlerBuilder_ = null;
              handler_ = other.handler_;
              bitField0_ = (bitField0_ & ~0x00000002);
              handlerBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getHandlerFieldBuilder() : null;
            } else {
              handlerBuilder_.addAllMessages(other.handler_);
            }
          }
        }
        if (other.hasThrottler()) {
          mergeThrottler(other.getThrottler());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Same three checks as the message's isInitialized, evaluated against the builder's current
       * state on every call without caching.
       */
      public final boolean isInitialized() {
        if (!hasType()) {
          
          return false;
        }
        for (int i = 0; i < getHandlerCount(); i++) {
          if (!getHandler(i).isInitialized()) {
            
            return false;
          }
        }
        if (hasThrottler()) {
          if (!getThrottler().isInitialized()) {
            
            return false;
          }
        }
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Monitor parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial Monitor from a failed parse is merged before the exception is rethrown.
          parsedMessage = (Monitor) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * See the bit layout above: 0x1 type, 0x2 handler list ownership, 0x4 throttler.
       */
      private int bitField0_;

      private MonitorType type_ = MonitorType.PROCESS_EXIT_MONITOR;
      
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      
      public MonitorType getType() {
        return type_;
      }
      
      public Builder setType(MonitorType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        type_ = value;
        onChanged();
        return this;
      }
      
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = MonitorType.PROCESS_EXIT_MONITOR;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared immutable empty list; nothing is copied until the first edit.
       */
      private List<EventHandler> handler_ =
        Collections.emptyList();
      /**
       * Copy-on-write: if this builder does not yet own handler_, it copies it into a new
       * ArrayList and sets bit 0x2, so a list shared with a built message or with another Monitor
       * is never changed.
       */
      private void ensureHandlerIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          handler_ = new ArrayList<EventHandler>(handler_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Non-null only after getHandlerFieldBuilder; from then on handler_ is null and every
       * handler method goes through this object.
       */
      private RepeatedFieldBuilder<
          EventHandler, EventHandler.Builder, EventHandlerOrBuilder> handlerBuilder_;

      
      /**
       * In list mode the caller gets an unmodifiable view, so changes must go through the builder
       * methods.
       */
      public List<EventHandler> getHandlerList() {
        if (handlerBuilder_ == null) {
          return Collections.unmodifiableList(handler_);
        } else {
          return handlerBuilder_.getMessageList();
        }
      }
      
      public int getHandlerCount() {
        if (handlerBuilder_ == null) {
          return handler_.size();
        } else {
          return handlerBuilder_.getCount();
        }
      }
      
      public EventHandler getHandler(int index) {
        if (handlerBuilder_ == null) {
          return handler_.get(index);
        } else {
          return handlerBuilder_.getMessage(index);
        }
      }
      
      /**
       * Null is rejected in list mode; an index outside the list throws IndexOutOfBoundsException
       * from List.set.
       */
      public Builder setHandler(
          int index, EventHandler value) {
        if (handlerBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHandlerIsMutable();
          handler_.set(index, value);
          onChanged();
        } else {
          handlerBuilder_.setMessage(index, value);
        }
        return this;
      }
      
      /**
       * builderForValue.build() runs first and throws if that handler has no type.
       */
      public Builder setHandler(
          int index, EventHandler.Builder builderForValue) {
        if (handlerBuilder_ == null) {
          ensureHandlerIsMutable();
          handler_.set(index, builderForValue.build());
          onChanged();
        } else {
          handlerBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      
      /**
       * Appends after making sure this builder owns the list, so a shared list is copied first.
       */
      public Builder addHandler(EventHandler value) {
        if (handlerBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHandlerIsMutable();
          handler_.add(value);
          onChanged();
        } else {
          handlerBuilder_.addMessage(value);
        }
        return this;
      }
      
      /**
       * Inserts at index, shifting later handlers up by one; index may equal the current count to
       * append.
       */
      public Builder addHandler(
          int index, EventHandler value) {
        if (handlerBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHandlerIsMutable();
          handler_.add(index, value);
          onChanged();
        } else {
          handlerBuilder_.addMessage(index, value);
        }
        return this;
      }
      
      /**
       * Builds the given handler builder right away, so later edits to it are not seen here.
       */
      public Builder addHandler(
          EventHandler.Builder builderForValue) {
        if (handlerBuilder_ == null) {
          ensureHandlerIsMutable();
          handler_.add(builderForValue.build());
          onChanged();
        } else {
          handlerBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      
      public Builder addHandler(
          int index, EventHandler.Builder builderForValue) {
        if (handlerBuilder_ == null) {
          ensureHandlerIsMutable();
          handler_.add(index, builderForValue.build());
          onChanged();
        } else {
          handlerBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      
      /**
       * Appends every element in iteration order after taking ownership of the list.
       */
      public Builder addAllHandler(
          Iterable<? extends EventHandler> values) {
        if (handlerBuilder_ == null) {
          ensureHandlerIsMutable();
          super.addAll(values, handler_);
          onChanged();
        } else {
          handlerBuilder_.addAllMessages(values);
        }
        return this;
      }
      
      /**
       * Restores the shared empty list and drops ownership instead of clearing the old list, which
       * may be shared with a built message.
       */
      public Builder clearHandler() {
        if (handlerBuilder_ == null) {
          handler_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          handlerBuilder_.clear();
        }
        return this;
      }
      
      /**
       * Removing shifts later handlers down by one; an out-of-range index throws.
       */
      public Builder removeHandler(int index) {
        if (handlerBuilder_ == null) {
          ensureHandlerIsMutable();
          handler_.remove(index);
          onChanged();
        } else {
          handlerBuilder_.remove(index);
        }
        return this;
      }
      
      /**
       * Switches handlers to nested-builder mode, if not already, and returns a live builder for
       * the handler at index.
       */
      public EventHandler.Builder getHandlerBuilder(
          int index) {
        return getHandlerFieldBuilder().getBuilder(index);
      }
      
      public EventHandlerOrBuilder getHandlerOrBuilder(
          int index) {
        if (handlerBuilder_ == null) {
          // Returns the stored handler in list mode, or a live view of the nested builder at that
          // index.
          return handler_.get(index);  } else {
          return handlerBuilder_.getMessageOrBuilder(index);
        }
      }
      
      public List<? extends EventHandlerOrBuilder>
           getHandlerOrBuilderList() {
        if (handlerBuilder_ != null) {
          return handlerBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(handler_);
        }
      }
      
      /**
       * Appends an empty EventHandler builder; the Monitor will fail build() until its type is
       * set.
       */
      public EventHandler.Builder addHandlerBuilder() {
        return getHandlerFieldBuilder().addBuilder(
            EventHandler.getDefaultInstance());
      }
      
      public EventHandler.Builder addHandlerBuilder(
          int index) {
        return getHandlerFieldBuilder().addBuilder(
            index, EventHandler.getDefaultInstance());
      }
      
      public List<EventHandler.Builder>
           getHandlerBuilderList() {
        return getHandlerFieldBuilder().getBuilderList();
      }
      /**
       * On first call the current list and its ownership flag pass to a new RepeatedFieldBuilder,
       * so it knows whether it must copy before changing the list; handler_ becomes null
       * afterwards.
       */
      private RepeatedFieldBuilder<
          EventHandler, EventHandler.Builder, EventHandlerOrBuilder>
          getHandlerFieldBuilder() {
        if (handlerBuilder_ == null) {
          handlerBuilder_ = new RepeatedFieldBuilder<
              EventHandler, EventHandler.Builder, EventHandlerOrBuilder>(
                  handler_,
                  ((bitField0_ & 0x00000002) == 0x00000002),
                  getParentForChildren(),
                  isClean());
          handler_ = null;
        }
        return handlerBuilder_;
      }

      /**
       * Holds throttler while no nested builder exists; it becomes null once
       * getThrottlerFieldBuilder runs.
       */
      private ThrottleCfg throttler_ = ThrottleCfg.getDefaultInstance();
      private com.google.protobuf.SingleFieldBuilderV3<
          ThrottleCfg, ThrottleCfg.Builder, ThrottleCfgOrBuilder> throttlerBuilder_;
      
      public boolean hasThrottler() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      
      /**
       * Reads from whichever holder is active, so edits through getThrottlerBuilder are visible.
       */
      public ThrottleCfg getThrottler() {
        if (throttlerBuilder_ == null) {
          return throttler_;
        } else {
          return throttlerBuilder_.getMessage();
        }
      }
      
      /**
       * Replaces the throttler and sets presence bit 0x4; null throws in direct mode.
       */
      public Builder setThrottler(ThrottleCfg value) {
        if (throttlerBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          throttler_ = value;
          onChanged();
        } else {
          throttlerBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      
      /**
       * The given ThrottleCfg builder is built immediately, so later edits to it do not carry
       * over.
       */
      public Builder setThrottler(
          ThrottleCfg.Builder builderForValue) {
        if (throttlerBuilder_ == null) {
          throttler_ = builderForValue.build();
          onChanged();
        } else {
          throttlerBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      
      /**
       * Merges into the current throttler only when it is present and not the shared default;
       * otherwise value replaces it. In nested mode the nested builder merges.
       */
      public Builder mergeThrottler(ThrottleCfg value) {
        if (throttlerBuilder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004) &&
              throttler_ != ThrottleCfg.getDefaultInstance()) {
            throttler_ =
              ThrottleCfg.newBuilder(throttler_).mergeFrom(value).buildPartial();
          } else {
            throttler_ = value;
          }
          onChanged();
        } else {
          throttlerBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      
      /**
       * Restores the default ThrottleCfg and clears bit 0x4, so buildPartial leaves throttler out.
       */
      public Builder clearThrottler() {
        if (throttlerBuilder_ == null) {
          throttler_ = ThrottleCfg.getDefaultInstance();
          onChanged();
        } else {
          throttlerBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      
      /**
       * Sets bit 0x4 even if the returned builder is never edited, so the built Monitor will carry
       * a default throttler.
       */
      public ThrottleCfg.Builder getThrottlerBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getThrottlerFieldBuilder().getBuilder();
      }
      
      public ThrottleCfgOrBuilder getThrottlerOrBuilder() {
        if (throttlerBuilder_ != null) {
          return throttlerBuilder_.getMessageOrBuilder();
        } else {
          return throttler_;
        }
      }
      
      private com.google.protobuf.SingleFieldBuilderV3<
          ThrottleCfg, ThrottleCfg.Builder, ThrottleCfgOrBuilder> 
          getThrottlerFieldBuilder() {
        // On first call the current throttler_ moves into a new nested builder parented to this
        // builder, and throttler_ is set to null.
        if (throttlerBuilder_ == null) {
          throttlerBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              ThrottleCfg, ThrottleCfg.Builder, ThrottleCfgOrBuilder>(
                  throttler_,
                  getParentForChildren(),
                  isClean());
          throttler_ = null;
        }
        return throttlerBuilder_;
      }

    }

    static {
      // Default Monitor: PROCESS_EXIT_MONITOR, no handlers and no throttler; it fails
      // isInitialized because type is unset.
      defaultInstance = new Monitor(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Read-only view shared by Monitor and its Builder, covering type, handler list and throttler.
   */
  public interface MonitorOrBuilder
      extends MessageOrBuilder {

    boolean hasType();
    Monitor.MonitorType getType();

    List<EventHandler> 
        getHandlerList();
    EventHandler getHandler(int index);
    int getHandlerCount();
    List<? extends EventHandlerOrBuilder> 
        getHandlerOrBuilderList();
    EventHandlerOrBuilder getHandlerOrBuilder(
        int index);

    boolean hasThrottler();
    ThrottleCfg getThrottler();
    ThrottleCfgOrBuilder getThrottlerOrBuilder();
  }
  /**
   * Immutable top-level list of Monitors; its only field is repeated, so it has no presence bits.
   */
  public static final class MonitorsList extends
      GeneratedMessage
      implements MonitorsListOrBuilder {
    private MonitorsList(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private MonitorsList(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final MonitorsList defaultInstance;
    public static MonitorsList getDefaultInstance() {
      return defaultInstance;
    }

    public MonitorsList getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @java.lang.Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses a sequence of monitors; the list is created on the first monitor, and input with none
     * keeps the empty list from initFields.
     */
    private MonitorsList(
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
            // Tag 10 is field 1 with the length-delimited wire type; each occurrence adds one
            // Monitor, in order.
            case 10: {
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                monitor_ = new ArrayList<Monitor>();
                mutable_bitField0_ |= 0x00000001;
              }
              monitor_.add(input.readMessage(Monitor.PARSER, extensionRegistry));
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
        // Wraps the list as unmodifiable only if this parse created it, on success or failure
        // alike.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          monitor_ = Collections.unmodifiableList(monitor_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_MonitorsList_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_MonitorsList_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MonitorsList.class, Builder.class);
    }

    public static Parser<MonitorsList> PARSER =
        new AbstractParser<MonitorsList>() {
      public MonitorsList parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new MonitorsList(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public Parser<MonitorsList> getParserForType() {
      return PARSER;
    }

    public static final int MONITOR_FIELD_NUMBER = 1;
    private List<Monitor> monitor_;
    
    /**
     * Returns the stored list directly; after parsing it is either the empty list or an
     * unmodifiable wrapper.
     */
    public List<Monitor> getMonitorList() {
      return monitor_;
    }
    
    public List<? extends MonitorOrBuilder>
        getMonitorOrBuilderList() {
      return monitor_;
    }
    
    public int getMonitorCount() {
      return monitor_.size();
    }
    
    public Monitor getMonitor(int index) {
      return monitor_.get(index);
    }
    
    public MonitorOrBuilder getMonitorOrBuilder(
        int index) {
      return monitor_.get(index);
    }

    private void initFields() {
      monitor_ = Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * One monitor that fails isInitialized, for example one with a handler missing its type, makes
     * the whole list fail; the answer is cached.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      for (int i = 0; i < getMonitorCount(); i++) {
        if (!getMonitor(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Monitors are written as consecutive field 1 records in list order, followed by the unknown
     * fields.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      for (int i = 0; i < monitor_.size(); i++) {
        output.writeMessage(1, monitor_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * For example, a single Monitor of 6 bytes costs one tag byte, one length byte and its 6
     * bytes, 8 in total.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < monitor_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(1, monitor_.get(i));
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
     * All overloads delegate to PARSER; the full parseFrom forms reject a list in which any
     * monitor fails isInitialized.
     */
    public static MonitorsList parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static MonitorsList parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MonitorsList parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static MonitorsList parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MonitorsList parseFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static MonitorsList parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static MonitorsList parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static MonitorsList parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static MonitorsList parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static MonitorsList parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(MonitorsList prototype) {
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
     * Builder for MonitorsList; bit 0x1 means monitor_ is a private ArrayList this builder may
     * modify.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements MonitorsListOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_MonitorsList_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_MonitorsList_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                MonitorsList.class, Builder.class);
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
       * When field builders are forced, the monitor list starts in nested-builder mode.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getMonitorFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * In list mode the shared empty list is restored and ownership dropped; in nested mode the
       * nested builder is emptied in place.
       */
      public Builder clear() {
        super.clear();
        if (monitorBuilder_ == null) {
          monitor_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          monitorBuilder_.clear();
        }
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.branovia.config.Monitors.internal_static_branovia_vagent_monitor_MonitorsList_descriptor;
      }

      public MonitorsList getDefaultInstanceForType() {
        return MonitorsList.getDefaultInstance();
      }

      /**
       * Throws if any monitor is incomplete; an empty list always passes.
       */
      public MonitorsList build() {
        MonitorsList result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Hands the list to the result the same way Monitor.Builder does: an owned list is wrapped
       * as unmodifiable and ownership dropped, so the next edit copies first.
       */
      public MonitorsList buildPartial() {
        MonitorsList result = new MonitorsList(this);
        int from_bitField0_ = bitField0_;
        if (monitorBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            monitor_ = Collections.unmodifiableList(monitor_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.monitor_ = monitor_;
        } else {
          result.monitor_ = monitorBuilder_.build();
        }
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof MonitorsList) {
          return mergeFrom((MonitorsList)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Monitors from other are appended after the existing ones; if this builder has none,
       * other's immutable list is shared until the next edit.
       */
      public Builder mergeFrom(MonitorsList other) {
        if (other == MonitorsList.getDefaultInstance()) return this;
        if (monitorBuilder_ == null) {
          if (!other.monitor_.isEmpty()) {
            if (monitor_.isEmpty()) {
              monitor_ = other.monitor_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureMonitorIsMutable();
              monitor_.addAll(other.monitor_);
            }
            onChanged();
          }
        } else {
          if (!other.monitor_.isEmpty()) {
            // An empty nested builder is disposed and replaced by other's list; nested mode comes
            // back only when field builders are forced.
            if (monitorBuilder_.isEmpty()) {
              monitorBuilder_.dispose();
              monitorBuilder_ = null;
              monitor_ = other.monitor_;
              bitField0_ = (bitField0_ & ~0x00000001);
              monitorBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getMonitorFieldBuilder() : null;
            } else {
              monitorBuilder_.addAllMessages(other.monitor_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Checks each monitor's current state on every call, with no caching, since the builder can
       * change.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getMonitorCount(); i++) {
          if (!getMonitor(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        MonitorsList parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial list from a failed parse is merged in before the exception propagates.
          parsedMessage = (MonitorsList) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      private int bitField0_;

      /**
       * Starts as the shared immutable empty list and is copied only on the first edit.
       */
      private List<Monitor> monitor_ =
        Collections.emptyList();
      /**
       * Copies the list into a new ArrayList owned by this builder unless bit 0x1 already says it
       * is owned.
       */
      private void ensureMonitorIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          monitor_ = new ArrayList<Monitor>(monitor_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Once created, replaces monitor_ for all reads and writes; monitor_ is null from then on.
       */
      private RepeatedFieldBuilder<
          Monitor, Monitor.Builder, MonitorOrBuilder> monitorBuilder_;

      
      public List<Monitor> getMonitorList() {
        if (monitorBuilder_ == null) {
          return Collections.unmodifiableList(monitor_);
        } else {
          return monitorBuilder_.getMessageList();
        }
      }
      
      public int getMonitorCount() {
        if (monitorBuilder_ == null) {
          return monitor_.size();
        } else {
          return monitorBuilder_.getCount();
        }
      }
      
      public Monitor getMonitor(int index) {
        if (monitorBuilder_ == null) {
          return monitor_.get(index);
        } else {
          return monitorBuilder_.getMessage(index);
        }
      }
      
      /**
       * Null is rejected in list mode; an index outside the list throws from List.set.
       */
      public Builder setMonitor(
          int index, Monitor value) {
        if (monitorBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureMonitorIsMutable();
          monitor_.set(index, value);
          onChanged();
        } else {
          monitorBuilder_.setMessage(index, value);
        }
        return this;
      }
      
      /**
       * The given builder is built at once and throws if that Monitor is incomplete.
       */
      public Builder setMonitor(
          int index, Monitor.Builder builderForValue) {
        if (monitorBuilder_ == null) {
          ensureMonitorIsMutable();
          monitor_.set(index, builderForValue.build());
          onChanged();
        } else {
          monitorBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      
      /**
       * Appends one monitor after taking ownership of the list; null is rejected in list mode.
       */
      public Builder addMonitor(Monitor value) {
        if (monitorBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureMonitorIsMutable();
          monitor_.add(value);
          onChanged();
        } else {
          monitorBuilder_.addMessage(value);
        }
        return this;
      }
      
      /**
       * Inserts at index and shifts later monitors up by one.
       */
      public Builder addMonitor(
          int index, Monitor value) {
        if (monitorBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureMonitorIsMutable();
          monitor_.add(index, value);
          onChanged();
        } else {
          monitorBuilder_.addMessage(index, value);
        }
        return this;
      }
      
      public Builder addMonitor(
          Monitor.Builder builderForValue) {
        if (monitorBuilder_ == null) {
          ensureMonitorIsMutable();
          monitor_.add(builderForValue.build());
          onChanged();
        } else {
          monitorBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      
      public Builder addMonitor(
          int index, Monitor.Builder builderForValue) {
        if (monitorBuilder_ == null) {
          ensureMonitorIsMutable();
          monitor_.add(index, builderForValue.build());
          onChanged();
        } else {
          monitorBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      
      /**
       * Appends all given monitors in iteration order after taking ownership.
       */
      public Builder addAllMonitor(
          Iterable<? extends Monitor> values) {
        if (monitorBuilder_ == null) {
          ensureMonitorIsMutable();
          super.addAll(values, monitor_);
          onChanged();
        } else {
          monitorBuilder_.addAllMessages(values);
        }
        return this;
      }
      
      /**
       * Drops the list rather than clearing it, since it may be shared with a built MonitorsList.
       */
      public Builder clearMonitor() {
        if (monitorBuilder_ == null) {
          monitor_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          monitorBuilder_.clear();
        }
        return this;
      }
      
      /**
       * Later monitors shift down by one; an invalid index throws.
       */
      public Builder removeMonitor(int index) {
        if (monitorBuilder_ == null) {
          ensureMonitorIsMutable();
          monitor_.remove(index);
          onChanged();
        } else {
          monitorBuilder_.remove(index);
        }
        return this;
      }
      
      /**
       * Switches to nested-builder mode if needed and returns a live builder for that position.
       */
      public Monitor.Builder getMonitorBuilder(
          int index) {
        return getMonitorFieldBuilder().getBuilder(index);
      }
      
      public MonitorOrBuilder getMonitorOrBuilder(
          int index) {
        if (monitorBuilder_ == null) {
          return monitor_.get(index);  } else {
          return monitorBuilder_.getMessageOrBuilder(index);
        }
      }
      
      public List<? extends MonitorOrBuilder>
           getMonitorOrBuilderList() {
        if (monitorBuilder_ != null) {
          return monitorBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(monitor_);
        }
      }
      
      /**
       * Appends an empty Monitor builder; build() fails until its type is set.
       */
      public Monitor.Builder addMonitorBuilder() {
        return getMonitorFieldBuilder().addBuilder(
            Monitor.getDefaultInstance());
      }
      
      public Monitor.Builder addMonitorBuilder(
          int index) {
        return getMonitorFieldBuilder().addBuilder(
            index, Monitor.getDefaultInstance());
      }
      
      public List<Monitor.Builder>
           getMonitorBuilderList() {
        return getMonitorFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          Monitor, Monitor.Builder, MonitorOrBuilder>
          getMonitorFieldBuilder() {
        // Moves the current list and its ownership flag into a new RepeatedFieldBuilder parented
        // to this builder, then sets monitor_ to null.
        if (monitorBuilder_ == null) {
          monitorBuilder_ = new RepeatedFieldBuilder<
              Monitor, Monitor.Builder, MonitorOrBuilder>(
                  monitor_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          monitor_ = null;
        }
        return monitorBuilder_;
      }

    }

    static {
      // Default MonitorsList: no monitors, so it passes isInitialized.
      defaultInstance = new MonitorsList(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Read-only view shared by MonitorsList and its Builder.
   */
  public interface MonitorsListOrBuilder
      extends MessageOrBuilder {

    List<Monitor> 
        getMonitorList();
    Monitor getMonitor(int index);
    int getMonitorCount();
    List<? extends MonitorOrBuilder> 
        getMonitorOrBuilderList();
    MonitorOrBuilder getMonitorOrBuilder(
        int index);
  }

  /**
   * These descriptor and accessor-table slots stay null until the static block below assigns them;
   * every getDescriptor and internalGetFieldAccessorTable above reads them.
   */
  private static Descriptors.Descriptor
    internal_static_branovia_vagent_monitor_RestartConfig_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_vagent_monitor_RestartConfig_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_branovia_vagent_monitor_EventHandler_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_vagent_monitor_EventHandler_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_branovia_vagent_monitor_Monitor_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_vagent_monitor_Monitor_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_branovia_vagent_monitor_MonitorsList_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_branovia_vagent_monitor_MonitorsList_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block; it also serves as the dependency for
   * other descriptor files that import this one.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor split across concatenated literals; the message types it declares
    // are looked up by position below, so their order has to match the slots assigned there.
    String[] descriptorData = {
      "\012'branovia/vagent/monitors/monitors.prot" +
      "o\022\027branovia.vagent.monitor\032\036branovia/san" +
      "dbox/sandbox.proto\"S\012\015RestartConfig\022\024\012\005d" +
      "elay\030\001 \001(\015R\005delay\022\024\012\005limit\030\002 \001(\015R\005limit\022" +
      "\026\012\006period\030\003 \001(\015R\006period\"\320\001\012\014EventHandler" +
      "\022E\012\004type\030\001 \002(\01621.branovia.vagent.monitor" +
      ".EventHandler.HandlerTypeR\004type\022@\012\007resta" +
      "rt\030\002 \001(\0132&.branovia.vagent.monitor.Resta" +
      "rtConfigR\007restart\"7\012\013HandlerType\022\017\012\013STOP" +
      "_VAGENT\020\000\022\027\012\023CONDITIONAL_RESTART\020\001\"\236\002\012\007M" +
      "onitor\022@\012\004type\030\001 \002(\0162,.branovia.vagent.m" +
      "onitor.Monitor.MonitorTypeR\004type\022?\012\007hand" +
      "ler\030\002 \003(\0132%.branovia.vagent.monitor.Even" +
      "tHandlerR\007handler\022;\012\011throttler\030\012 \001(\0132\035.b" +
      "ranovia.sandbox.ThrottleCfgR\011throttler\"S" +
      "\012\013MonitorType\022\030\012\024PROCESS_EXIT_MONITOR\020\000\022" +
      "\015\012\011THROTTLER\020\001\022\033\012\027AGENT_OPERATIONAL_STAT" +
      "E\020\002\"J\012\014MonitorsList\022:\012\007monitor\030\001 \003(\0132 .b" +
      "ranovia.vagent.monitor.MonitorR\007monitorB" +
      "\025\012\023com.branovia.config"
    };
    // Called once the file descriptor is built; it stores the root and fills every per-message
    // slot above.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          // Position 0 is bound to RestartConfig, 1 to EventHandler, 2 to Monitor and 3 to
          // MonitorsList; a different order in the descriptor data would bind the wrong
          // descriptors.
          internal_static_branovia_vagent_monitor_RestartConfig_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The capitalised names are matched to the fields of the descriptor in order and used to
          // find the get, has, set and clear methods by reflection, so renaming an accessor breaks
          // reflective access.
          internal_static_branovia_vagent_monitor_RestartConfig_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_vagent_monitor_RestartConfig_descriptor,
              new String[] { "Delay", "Limit", "Period", });
          internal_static_branovia_vagent_monitor_EventHandler_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_branovia_vagent_monitor_EventHandler_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_vagent_monitor_EventHandler_descriptor,
              new String[] { "Type", "Restart", });
          // Monitor's table lists Type, Handler and Throttler, matching its three accessor groups;
          // Handler is resolved as a repeated field with list accessors.
          internal_static_branovia_vagent_monitor_Monitor_descriptor =
            getDescriptor().getMessageTypes().get(2);
          internal_static_branovia_vagent_monitor_Monitor_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_vagent_monitor_Monitor_descriptor,
              new String[] { "Type", "Handler", "Throttler", });
          internal_static_branovia_vagent_monitor_MonitorsList_descriptor =
            getDescriptor().getMessageTypes().get(3);
          internal_static_branovia_vagent_monitor_MonitorsList_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_vagent_monitor_MonitorsList_descriptor,
              new String[] { "Monitor", });
          // Returning null means no extension registry is needed while the descriptors are built.
          return null;
        }
      };
    // Builds the file descriptor from the data, with Sandbox's descriptor as its only dependency,
    // which loads Sandbox before these slots are filled; the assigner then runs.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.branovia.config.Sandbox.getDescriptor(),
        }, assigner);
  }

}
