/*
 * Defines a logging configuration record and its two nested records as immutable messages, with
 * mutable builders and a binary parser for the protocol buffers wire format. LogConfig holds a
 * level, an appender, an auxiliary appender and level, a prefix flag, a Topics record of
 * set/add/remove name lists, and a FileAppenderCfg record of file options. Bytes come in through
 * each PARSER, which runs a private parsing constructor. They go out through writeTo, which first
 * caches sizes with getSerializedSize. Builders track which fields were set in a bit mask, and
 * buildPartial copies their values into a new message. The static block at the end builds the
 * descriptors that the reflection accessor tables depend on.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnmodifiableLazyStringList;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * Only a holder for the message types and the file descriptor; the private constructor keeps it
 * from being instantiated.
 */
public final class LogConfigClass {
  private LogConfigClass() {}
  /**
   * The body registers nothing, so calling this leaves the registry unchanged.
   */
  public static void registerAllExtensions(
          ExtensionRegistry registry) {
  }
  /**
   * Immutable message with seven optional fields. Bit i of bitField0_ marks field i+1 as present,
   * from 0x01 for level up to 0x40 for addPrefix. Getters return the declared default when a field
   * is absent, so hasX is the only way to tell an absent field from an explicit default.
   */
  public static final class LogConfig extends
          GeneratedMessage implements LogConfigOrBuilder {
    // Use LogConfig.newBuilder() to construct.
    private LogConfig(GeneratedMessage.Builder<?> builder) {
      // Unknown fields gathered by the builder are kept, so bytes this version does not recognise
      // survive a parse, build and write cycle.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block to create the default instance; fields stay null until
     * initFields runs right after.
     */
    private LogConfig(boolean noInit) { this.unknownFields =
            UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * One shared instance with every field at its default and no presence bits set; the builders'
     * mergeFrom compares against it by identity to skip merging.
     */
    private static final LogConfig defaultInstance;
    public static LogConfig getDefaultInstance() {
      return defaultInstance;
    }
    
    public LogConfig getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags until end of input or an end-group tag. It fills fields and presence bits
     * directly, because this object is not yet published. Tags with no matching case go to an
     * unknown-field set.
     */
    private LogConfig(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      // Defaults must be in place before the loop, because fields missing from the input are never
      // assigned: an empty input yields level "DEBUG", appender "DEBUGOUT" and addPrefix true.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
              UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag packs field number and wire type as (number << 3) | type; readTag returns 0 at
          // the end of the input or the current length limit, which the first case turns into loop
          // exit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Although it is listed first, default only receives tags that no case label matches;
            // parseUnknownField stores them and returns false on an end-group tag, which also
            // stops the loop.
            default: {
              if (!parseUnknownField(input, unknownFields,
                      extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // 10 = (1 << 3) | 2, so field 1 as length-delimited bytes; the raw ByteString is
            // stored and decoded to a String only when getLevel is first called.
            case 10: {
              bitField0_ |= 0x00000001;
              level_ = input.readBytes();
              break;
            }
            // 18 = (2 << 3) | 2. If topics was already seen, the new occurrence is merged into the
            // earlier one instead of replacing it: a first record with set "a" and a second with
            // one add "b" yield a Topics holding both.
            case 18: {
              Topics.Builder subBuilder = null;
              if (((bitField0_ & 0x00000002) == 0x00000002)) {
                subBuilder = topics_.toBuilder();
              }
              topics_ = input.readMessage(Topics.PARSER,
                      extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(topics_);
                topics_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000002;
              break;
            }
            // 26 = (3 << 3) | 2, the appender string as raw bytes.
            case 26: {
              bitField0_ |= 0x00000004;
              appender_ = input.readBytes();
              break;
            }
            // 34 = (4 << 3) | 2. Like topics, repeated occurrences of fileCfg are merged field by
            // field, so a later record that sets only saveFirst keeps the filename from an earlier
            // record.
            case 34: {
              FileAppenderCfg.Builder subBuilder = null;
              if (((bitField0_ & 0x00000008) == 0x00000008)) {
                subBuilder = fileCfg_.toBuilder();
              }
              fileCfg_ = input.readMessage(FileAppenderCfg.PARSER,
                      extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(fileCfg_);
                fileCfg_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000008;
              break;
            }
            // 42 = (5 << 3) | 2 for auxAppender, and 50 below is (6 << 3) | 2 for auxLevel.
            case 42: {
              bitField0_ |= 0x00000010;
              auxAppender_ = input.readBytes();
              break;
            }
            case 50: {
              bitField0_ |= 0x00000020;
              auxLevel_ = input.readBytes();
              break;
            }
            // 56 = (7 << 3) | 0, a varint read as a boolean for addPrefix.
            case 56: {
              bitField0_ |= 0x00000040;
              addPrefix_ = input.readBool();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaching this partly filled message lets callers such as Builder.mergeFrom keep the
        // fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O failures are wrapped so the constructor only throws
        // InvalidProtocolBufferException, again carrying the partial message.
        throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure, so even an unfinished message handed out by the
        // exception has its unknown fields assigned.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    
    /**
     * Returns the descriptor set by the assigner in the outer static block.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
      return internal_static_branovia_general_LogConfig_descriptor;
    }
    
    /**
     * The table maps the descriptor's fields to this class's and its builder's accessor methods
     * for reflective access; ensureFieldAccessorsInitialized resolves those methods on first use.
     */
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return internal_static_branovia_general_LogConfig_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                      LogConfig.class, LogConfig.Builder.class);
    }
    
    /**
     * Each parse builds a new message through the private constructor; every static parseFrom and
     * parseDelimitedFrom of this class delegates here.
     */
    public static Parser<LogConfig> PARSER =
            new AbstractParser<LogConfig>() {
              public LogConfig parsePartialFrom(
                      CodedInputStream input,
                      ExtensionRegistryLite extensionRegistry)
                      throws InvalidProtocolBufferException {
                return new LogConfig(input, extensionRegistry);
              }
            };
    
    @Override
    public Parser<LogConfig> getParserForType() {
      return PARSER;
    }
    
    /**
     * Read-only view shared by FileAppenderCfg and its Builder, so callers can read either one
     * without building first.
     */
    public interface FileAppenderCfgOrBuilder
            extends MessageOrBuilder {
      
      // optional string restart = 1;
      /**
       * <code>optional string restart = 1;</code>
       */
      boolean hasRestart();
      /**
       * <code>optional string restart = 1;</code>
       */
      String getRestart();
      /**
       * <code>optional string restart = 1;</code>
       */
      ByteString
      getRestartBytes();
      
      // optional uint32 saveLast = 2 [default = 0];
      /**
       * <code>optional uint32 saveLast = 2 [default = 0];</code>
       */
      boolean hasSaveLast();
      /**
       * <code>optional uint32 saveLast = 2 [default = 0];</code>
       */
      int getSaveLast();
      
      // optional bool startupOpen = 3;
      /**
       * <code>optional bool startupOpen = 3;</code>
       */
      boolean hasStartupOpen();
      /**
       * <code>optional bool startupOpen = 3;</code>
       */
      boolean getStartupOpen();
      
      // optional string filename = 4;
      /**
       * <code>optional string filename = 4;</code>
       */
      boolean hasFilename();
      /**
       * <code>optional string filename = 4;</code>
       */
      String getFilename();
      /**
       * <code>optional string filename = 4;</code>
       */
      ByteString
      getFilenameBytes();
      
      // optional uint32 saveFirst = 5 [default = 0];
      /**
       * <code>optional uint32 saveFirst = 5 [default = 0];</code>
       */
      boolean hasSaveFirst();
      /**
       * <code>optional uint32 saveFirst = 5 [default = 0];</code>
       */
      int getSaveFirst();
    }
    /**
     * Protobuf type {@code branovia.general.LogConfig.FileAppenderCfg}
     */
    public static final class FileAppenderCfg extends
            GeneratedMessage
            implements FileAppenderCfgOrBuilder {
      // Use FileAppenderCfg.newBuilder() to construct.
      private FileAppenderCfg(GeneratedMessage.Builder<?> builder) {
        // Copies the builder's unknown fields; the builder's buildPartial then fills in every
        // declared field.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      private FileAppenderCfg(boolean noInit) { this.unknownFields =
              UnknownFieldSet.getDefaultInstance(); }
      
      /**
       * Shared instance with every field at its default and bitField0_ zero, so every hasX returns
       * false on it.
       */
      private static final FileAppenderCfg defaultInstance;
      public static FileAppenderCfg getDefaultInstance() {
        return defaultInstance;
      }
      
      public FileAppenderCfg getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      private final UnknownFieldSet unknownFields;
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Same read loop as LogConfig's parser, over five flat fields: tags 10 and 34 carry the two
       * strings as raw bytes, 16, 24 and 40 carry varints. There are no nested messages, so no
       * merging of repeated occurrences is needed.
       */
      private FileAppenderCfg(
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
              case 10: {
                bitField0_ |= 0x00000001;
                restart_ = input.readBytes();
                break;
              }
              // 16 = (2 << 3) | 0. readUInt32 returns the 32 unsigned bits in a Java int, so a
              // wire value of 4294967295 arrives as -1.
              case 16: {
                bitField0_ |= 0x00000002;
                saveLast_ = input.readUInt32();
                break;
              }
              // 24 = (3 << 3) | 0, startupOpen as a varint boolean.
              case 24: {
                bitField0_ |= 0x00000004;
                startupOpen_ = input.readBool();
                break;
              }
              case 34: {
                bitField0_ |= 0x00000008;
                filename_ = input.readBytes();
                break;
              }
              // 40 = (5 << 3) | 0; the same unsigned-to-int note as saveLast applies to saveFirst.
              case 40: {
                bitField0_ |= 0x00000010;
                saveFirst_ = input.readUInt32();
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
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      
      public static final Descriptors.Descriptor
      getDescriptor() {
        return internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor;
      }
      
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return internal_static_branovia_general_LogConfig_FileAppenderCfg_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        FileAppenderCfg.class, Builder.class);
      }
      
      public static Parser<FileAppenderCfg> PARSER =
              new AbstractParser<FileAppenderCfg>() {
                public FileAppenderCfg parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                  return new FileAppenderCfg(input, extensionRegistry);
                }
              };
      
      @Override
      public Parser<FileAppenderCfg> getParserForType() {
        return PARSER;
      }
      
      /**
       * Presence bits: 0x01 restart, 0x02 saveLast, 0x04 startupOpen, 0x08 filename, 0x10
       * saveFirst; writeTo and getSerializedSize emit only fields whose bit is set.
       */
      private int bitField0_;
      // optional string restart = 1;
      public static final int RESTART_FIELD_NUMBER = 1;
      /**
       * Holds either a String or a ByteString; the getters below switch between the two forms and
       * cache the result.
       */
      private Object restart_;
      /**
       * <code>optional string restart = 1;</code>
       */
      public boolean hasRestart() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string restart = 1;</code>
       */
      public String getRestart() {
        // Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid UTF-8.
        // Invalid bytes stay raw, so getRestartBytes and writeTo still return them exactly as
        // read.
        Object ref = restart_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            restart_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string restart = 1;</code>
       */
      public ByteString
      getRestartBytes() {
        // Encodes a cached String once and keeps the bytes, so later writes and size checks do not
        // encode again.
        Object ref = restart_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          restart_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional uint32 saveLast = 2 [default = 0];
      public static final int SAVELAST_FIELD_NUMBER = 2;
      private int saveLast_;
      /**
       * <code>optional uint32 saveLast = 2 [default = 0];</code>
       */
      public boolean hasSaveLast() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional uint32 saveLast = 2 [default = 0];</code>
       */
      public int getSaveLast() {
        // Returns 0 both when saveLast is absent and when it was set to 0; hasSaveLast tells the
        // two apart.
        return saveLast_;
      }
      
      // optional bool startupOpen = 3;
      public static final int STARTUPOPEN_FIELD_NUMBER = 3;
      private boolean startupOpen_;
      /**
       * <code>optional bool startupOpen = 3;</code>
       */
      public boolean hasStartupOpen() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional bool startupOpen = 3;</code>
       */
      public boolean getStartupOpen() {
        return startupOpen_;
      }
      
      // optional string filename = 4;
      public static final int FILENAME_FIELD_NUMBER = 4;
      private Object filename_;
      /**
       * <code>optional string filename = 4;</code>
       */
      public boolean hasFilename() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional string filename = 4;</code>
       */
      public String getFilename() {
        // Same lazy decoding as getRestart: the String replaces the bytes only if they are valid
        // UTF-8.
        Object ref = filename_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            filename_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string filename = 4;</code>
       */
      public ByteString
      getFilenameBytes() {
        // Same caching as getRestartBytes, for filename.
        Object ref = filename_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          filename_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional uint32 saveFirst = 5 [default = 0];
      public static final int SAVEFIRST_FIELD_NUMBER = 5;
      private int saveFirst_;
      /**
       * <code>optional uint32 saveFirst = 5 [default = 0];</code>
       */
      public boolean hasSaveFirst() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional uint32 saveFirst = 5 [default = 0];</code>
       */
      public int getSaveFirst() {
        return saveFirst_;
      }
      
      /**
       * Defaults for absent fields: empty strings, zero counts and false; called by the parsing
       * constructor and once for the default instance.
       */
      private void initFields() {
        restart_ = "";
        saveLast_ = 0;
        startupOpen_ = false;
        filename_ = "";
        saveFirst_ = 0;
      }
      /**
       * -1 means not yet computed and 1 means initialized; nothing here ever stores 0, because the
       * message has no required fields.
       */
      private byte memoizedIsInitialized = -1;
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) {
          return isInitialized == 1;
        }

        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Calling getSerializedSize first caches the size. Fields are then written in field-number
       * order and only if their bit is set, and unknown fields come last.
       */
      public void writeTo(CodedOutputStream output)
              throws java.io.IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, getRestartBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeUInt32(2, saveLast_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeBool(3, startupOpen_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          output.writeBytes(4, getFilenameBytes());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          output.writeUInt32(5, saveFirst_);
        }
        getUnknownFields().writeTo(output);
      }
      /**
       * -1 marks the size as not yet computed. The cache stays valid because a built message's
       * field contents do not change; the getters only swap String and bytes forms of the same
       * text.
       */
      private int memoizedSerializedSize = -1;
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
          return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          // computeBytesSize counts the tag, a varint length and the bytes: restart "now" takes 1
          // + 1 + 3 = 5 bytes.
          size += CodedOutputStream.computeBytesSize(1, getRestartBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          // One tag byte plus the varint; saveLast 300 needs 9 bits, so two varint bytes and 3
          // bytes in all, while a negative int such as -1 takes a 5-byte varint.
          size += CodedOutputStream.computeUInt32Size(2, saveLast_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          // A boolean always takes two bytes, one for the tag and one for the value.
          size += CodedOutputStream.computeBoolSize(3, startupOpen_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream.computeBytesSize(4, getFilenameBytes());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream.computeUInt32Size(5, saveFirst_);
        }
        // Unknown fields count toward the size because writeTo writes them back.
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      /**
       * Java serialization is routed through the library's replacement object instead of writing
       * these fields directly.
       */
      @Override
      protected Object writeReplace()
              throws ObjectStreamException {
        return super.writeReplace();
      }
      
      /**
       * All parse overloads delegate to PARSER; the ones without a registry parse with no
       * extensions.
       */
      public static FileAppenderCfg parseFrom(
              ByteString data)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static FileAppenderCfg parseFrom(
              ByteString data,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static FileAppenderCfg parseFrom(byte[] data)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static FileAppenderCfg parseFrom(
              byte[] data,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static FileAppenderCfg parseFrom(java.io.InputStream input)
              throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static FileAppenderCfg parseFrom(
              java.io.InputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix first and then exactly that many bytes, so it pairs with a
       * delimited write rather than with plain writeTo output.
       */
      public static FileAppenderCfg parseDelimitedFrom(java.io.InputStream input)
              throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static FileAppenderCfg parseDelimitedFrom(
              java.io.InputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static FileAppenderCfg parseFrom(
              CodedInputStream input)
              throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static FileAppenderCfg parseFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      /**
       * newBuilder(prototype) copies only the prototype's present fields through mergeFrom, so
       * toBuilder keeps presence: an absent saveLast stays absent in the builder.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder(FileAppenderCfg prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      /**
       * A builder created with a parent reports its changes to that parent through onChanged,
       * which keeps a nested builder in sync with the LogConfig.Builder that owns it.
       */
      @Override
      protected Builder newBuilderForType(
              GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Protobuf type {@code branovia.general.LogConfig.FileAppenderCfg}
       */
      public static final class Builder extends
              GeneratedMessage.Builder<Builder>
              implements FileAppenderCfgOrBuilder {
        /**
         * Builder for FileAppenderCfg; each setter marks its presence bit and each clear method
         * unmarks it, using the same bit layout as the message.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
          return internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor;
        }
        
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
          return internal_static_branovia_general_LogConfig_FileAppenderCfg_fieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          FileAppenderCfg.class, Builder.class);
        }
        
        // Construct using LogConfigClass.LogConfig.FileAppenderCfg.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        private Builder(
                BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
          if (FileAppenderCfg.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * super.clear drops unknown fields; each field is then reset to its default and its bit
         * cleared, so afterwards every hasX is false.
         */
        public Builder clear() {
          super.clear();
          restart_ = "";
          bitField0_ = (bitField0_ & ~0x00000001);
          saveLast_ = 0;
          bitField0_ = (bitField0_ & ~0x00000002);
          startupOpen_ = false;
          bitField0_ = (bitField0_ & ~0x00000004);
          filename_ = "";
          bitField0_ = (bitField0_ & ~0x00000008);
          saveFirst_ = 0;
          bitField0_ = (bitField0_ & ~0x00000010);
          return this;
        }
        
        /**
         * Snapshots the current state with buildPartial and merges it into a fresh builder, so
         * later changes to either builder do not affect the other.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public Descriptors.Descriptor
        getDescriptorForType() {
          return internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor;
        }
        
        public FileAppenderCfg getDefaultInstanceForType() {
          return FileAppenderCfg.getDefaultInstance();
        }
        
        /**
         * isInitialized on this message always returns true, so build never throws here and
         * returns the same result as buildPartial.
         */
        public FileAppenderCfg build() {
          FileAppenderCfg result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Every value is copied whether set or not, but only set bits pass into the result. A
         * builder where only setSaveLast(5) was called gives bits 0x02 and restart "", so
         * hasRestart is false.
         */
        public FileAppenderCfg buildPartial() {
          FileAppenderCfg result = new FileAppenderCfg(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.restart_ = restart_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.saveLast_ = saveLast_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.startupOpen_ = startupOpen_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.filename_ = filename_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.saveFirst_ = saveFirst_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        /**
         * Messages of this exact type take the typed merge below; any other message goes to the
         * library's descriptor-based merge.
         */
        public Builder mergeFrom(Message other) {
          if (other instanceof FileAppenderCfg) {
            return mergeFrom((FileAppenderCfg)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Only the other message's present fields overwrite this builder's, and strings are copied
         * in their stored form without decoding. Merging other with only saveFirst 7 into a
         * builder with saveLast 3 leaves saveLast 3 and sets saveFirst 7.
         */
        public Builder mergeFrom(FileAppenderCfg other) {
          if (other == FileAppenderCfg.getDefaultInstance()) {
            return this;
          }
          if (other.hasRestart()) {
            bitField0_ |= 0x00000001;
            restart_ = other.restart_;
            onChanged();
          }
          if (other.hasSaveLast()) {
            setSaveLast(other.getSaveLast());
          }
          if (other.hasStartupOpen()) {
            setStartupOpen(other.getStartupOpen());
          }
          if (other.hasFilename()) {
            bitField0_ |= 0x00000008;
            filename_ = other.filename_;
            onChanged();
          }
          if (other.hasSaveFirst()) {
            setSaveFirst(other.getSaveFirst());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        public final boolean isInitialized() {
          return true;
        }
        
        /**
         * On a parse error the partial message is merged before the exception is rethrown, so the
         * builder keeps every field read up to the failure.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
          FileAppenderCfg parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (FileAppenderCfg) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        /**
         * Same bit layout as the message's bitField0_; buildPartial copies it into the result.
         */
        private int bitField0_;
        
        // optional string restart = 1;
        private Object restart_ = "";
        /**
         * <code>optional string restart = 1;</code>
         */
        public boolean hasRestart() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string restart = 1;</code>
         */
        public String getRestart() {
          // Converts stored bytes to a String and caches it in every case; unlike the message's
          // getter, there is no UTF-8 validity check here.
          Object ref = restart_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            restart_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string restart = 1;</code>
         */
        public ByteString
        getRestartBytes() {
          Object ref = restart_;
          if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            restart_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string restart = 1;</code>
         */
        public Builder setRestart(
                String value) {
          // Null is rejected, but an empty string is accepted and marks the field present, so
          // setRestart("") still writes field 1 with length 0.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000001;
          restart_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional string restart = 1;</code>
         */
        public Builder clearRestart() {
          bitField0_ = (bitField0_ & ~0x00000001);
          // Restores the default instance's value, an empty string, and clears the bit so the
          // field is not written.
          restart_ = getDefaultInstance().getRestart();
          onChanged();
          return this;
        }
        /**
         * <code>optional string restart = 1;</code>
         */
        public Builder setRestartBytes(
                ByteString value) {
          // The bytes are stored unchecked; they are decoded as UTF-8 only when a getter later
          // asks for the String.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000001;
          restart_ = value;
          onChanged();
          return this;
        }
        
        // optional uint32 saveLast = 2 [default = 0];
        private int saveLast_ ;
        /**
         * <code>optional uint32 saveLast = 2 [default = 0];</code>
         */
        public boolean hasSaveLast() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional uint32 saveLast = 2 [default = 0];</code>
         */
        public int getSaveLast() {
          return saveLast_;
        }
        /**
         * <code>optional uint32 saveLast = 2 [default = 0];</code>
         */
        public Builder setSaveLast(int value) {
          // Any int is accepted; negatives stand for large unsigned values, so setSaveLast(-1)
          // writes 4294967295 on the wire.
          bitField0_ |= 0x00000002;
          saveLast_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional uint32 saveLast = 2 [default = 0];</code>
         */
        public Builder clearSaveLast() {
          // Resets to the default 0 and clears the bit, so the field is not written at all.
          bitField0_ = (bitField0_ & ~0x00000002);
          saveLast_ = 0;
          onChanged();
          return this;
        }
        
        // optional bool startupOpen = 3;
        private boolean startupOpen_ ;
        /**
         * <code>optional bool startupOpen = 3;</code>
         */
        public boolean hasStartupOpen() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>optional bool startupOpen = 3;</code>
         */
        public boolean getStartupOpen() {
          return startupOpen_;
        }
        /**
         * <code>optional bool startupOpen = 3;</code>
         */
        public Builder setStartupOpen(boolean value) {
          // Setting false still marks the field present, so startupOpen false is written
          // explicitly, unlike after clearStartupOpen.
          bitField0_ |= 0x00000004;
          startupOpen_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional bool startupOpen = 3;</code>
         */
        public Builder clearStartupOpen() {
          bitField0_ = (bitField0_ & ~0x00000004);
          startupOpen_ = false;
          onChanged();
          return this;
        }
        
        // optional string filename = 4;
        private Object filename_ = "";
        /**
         * <code>optional string filename = 4;</code>
         */
        public boolean hasFilename() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>optional string filename = 4;</code>
         */
        public String getFilename() {
          Object ref = filename_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            filename_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string filename = 4;</code>
         */
        public ByteString
        getFilenameBytes() {
          Object ref = filename_;
          if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            filename_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string filename = 4;</code>
         */
        public Builder setFilename(
                String value) {
          // Same null rule as setRestart: an empty filename is allowed and counts as present.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000008;
          filename_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional string filename = 4;</code>
         */
        public Builder clearFilename() {
          // Resets filename to the default instance's empty string and clears bit 0x08.
          bitField0_ = (bitField0_ & ~0x00000008);
          filename_ = getDefaultInstance().getFilename();
          onChanged();
          return this;
        }
        /**
         * <code>optional string filename = 4;</code>
         */
        public Builder setFilenameBytes(
                ByteString value) {
          // Stores unchecked bytes for filename, decoded lazily like setRestartBytes.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000008;
          filename_ = value;
          onChanged();
          return this;
        }
        
        // optional uint32 saveFirst = 5 [default = 0];
        private int saveFirst_ ;
        /**
         * <code>optional uint32 saveFirst = 5 [default = 0];</code>
         */
        public boolean hasSaveFirst() {
          return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        /**
         * <code>optional uint32 saveFirst = 5 [default = 0];</code>
         */
        public int getSaveFirst() {
          return saveFirst_;
        }
        /**
         * <code>optional uint32 saveFirst = 5 [default = 0];</code>
         */
        public Builder setSaveFirst(int value) {
          // As with setSaveLast, the int's 32 bits are sent as an unsigned value.
          bitField0_ |= 0x00000010;
          saveFirst_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional uint32 saveFirst = 5 [default = 0];</code>
         */
        public Builder clearSaveFirst() {
          // Resets saveFirst to 0 and clears bit 0x10.
          bitField0_ = (bitField0_ & ~0x00000010);
          saveFirst_ = 0;
          onChanged();
          return this;
        }
      }
      
      static {
        // Runs when the class is initialized: the no-init constructor then initFields gives the
        // shared default with no presence bits.
        defaultInstance = new FileAppenderCfg(true);
        defaultInstance.initFields();
      }
    }
    
    /**
     * Read-only view of Topics shared by the message and its Builder; the two lists have a count,
     * an element getter and a bytes-form getter but no presence test.
     */
    public interface TopicsOrBuilder
            extends MessageOrBuilder {
      
      // optional string set = 1;
      /**
       * <code>optional string set = 1;</code>
       */
      boolean hasSet();
      /**
       * <code>optional string set = 1;</code>
       */
      String getSet();
      /**
       * <code>optional string set = 1;</code>
       */
      ByteString
      getSetBytes();
      
      // repeated string add = 2;
      /**
       * <code>repeated string add = 2;</code>
       */
      List<String>
      getAddList();
      /**
       * <code>repeated string add = 2;</code>
       */
      int getAddCount();
      /**
       * <code>repeated string add = 2;</code>
       */
      String getAdd(int index);
      /**
       * <code>repeated string add = 2;</code>
       */
      ByteString
      getAddBytes(int index);
      
      // repeated string remove = 3;
      /**
       * <code>repeated string remove = 3;</code>
       */
      List<String>
      getRemoveList();
      /**
       * <code>repeated string remove = 3;</code>
       */
      int getRemoveCount();
      /**
       * <code>repeated string remove = 3;</code>
       */
      String getRemove(int index);
      /**
       * <code>repeated string remove = 3;</code>
       */
      ByteString
      getRemoveBytes(int index);
    }
    /**
     * Protobuf type {@code branovia.general.LogConfig.Topics}
     */
    public static final class Topics extends
            GeneratedMessage
            implements TopicsOrBuilder {
      // Use Topics.newBuilder() to construct.
      private Topics(GeneratedMessage.Builder<?> builder) {
        // Copies the builder's unknown fields; buildPartial then assigns the set string and both
        // lists.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      private Topics(boolean noInit) { this.unknownFields =
              UnknownFieldSet.getDefaultInstance(); }
      
      /**
       * Shared default with set "" and both lists empty.
       */
      private static final Topics defaultInstance;
      public static Topics getDefaultInstance() {
        return defaultInstance;
      }
      
      public Topics getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      private final UnknownFieldSet unknownFields;
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Parses one optional string and two repeated strings. Each repeated element arrives as its
       * own tag and is appended, so element order follows the wire.
       */
      private Topics(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        initFields();
        // Tracks which of the two lists this parse has replaced with its own growable list. It is
        // kept apart from bitField0_ because repeated fields have no presence bit.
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
              // 10 = (1 << 3) | 2, the optional set string as raw bytes.
              case 10: {
                bitField0_ |= 0x00000001;
                set_ = input.readBytes();
                break;
              }
              // 18 = (2 << 3) | 2. The first occurrence swaps the shared empty list for a new one,
              // so the shared constant is never appended to; three occurrences "a", "b", "c" give
              // add = [a, b, c].
              case 18: {
                if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                  add_ = new LazyStringArrayList();
                  mutable_bitField0_ |= 0x00000002;
                }
                add_.add(input.readBytes());
                break;
              }
              // 26 = (3 << 3) | 2, handled like add but for the remove list.
              case 26: {
                if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                  remove_ = new LazyStringArrayList();
                  mutable_bitField0_ |= 0x00000004;
                }
                remove_.add(input.readBytes());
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
          // Only lists this parse created are wrapped in unmodifiable views, so callers of
          // getAddList cannot change the message; a list with no elements read stays the shared
          // empty one.
          if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
            add_ = new UnmodifiableLazyStringList(add_);
          }
          if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
            remove_ = new UnmodifiableLazyStringList(remove_);
          }
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      
      public static final Descriptors.Descriptor
      getDescriptor() {
        return internal_static_branovia_general_LogConfig_Topics_descriptor;
      }
      
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return internal_static_branovia_general_LogConfig_Topics_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Topics.class, Builder.class);
      }
      
      public static Parser<Topics> PARSER =
              new AbstractParser<Topics>() {
                public Topics parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                  return new Topics(input, extensionRegistry);
                }
              };
      
      @Override
      public Parser<Topics> getParserForType() {
        return PARSER;
      }
      
      /**
       * Only bit 0x01 is used, for set; the lists report their contents through their counts
       * instead.
       */
      private int bitField0_;
      // optional string set = 1;
      public static final int SET_FIELD_NUMBER = 1;
      private Object set_;
      /**
       * <code>optional string set = 1;</code>
       */
      public boolean hasSet() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string set = 1;</code>
       */
      public String getSet() {
        Object ref = set_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs =
                  (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            set_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string set = 1;</code>
       */
      public ByteString
      getSetBytes() {
        Object ref = set_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          set_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // repeated string add = 2;
      public static final int ADD_FIELD_NUMBER = 2;
      /**
       * Holds each element as a String or as bytes, converting on access; getAdd and getAddBytes
       * read the same element in its two forms.
       */
      private LazyStringList add_;
      /**
       * <code>repeated string add = 2;</code>
       */
      public List<String>
      getAddList() {
        // Returns the stored list itself, the unmodifiable view set by the parser or by
        // buildPartial, or the shared empty list.
        return add_;
      }
      /**
       * <code>repeated string add = 2;</code>
       */
      public int getAddCount() {
        return add_.size();
      }
      /**
       * <code>repeated string add = 2;</code>
       */
      public String getAdd(int index) {
        // Index must be from 0 to getAddCount() - 1, otherwise the list throws
        // IndexOutOfBoundsException.
        return add_.get(index);
      }
      /**
       * <code>repeated string add = 2;</code>
       */
      public ByteString
      getAddBytes(int index) {
        return add_.getByteString(index);
      }
      
      // repeated string remove = 3;
      public static final int REMOVE_FIELD_NUMBER = 3;
      private LazyStringList remove_;
      /**
       * <code>repeated string remove = 3;</code>
       */
      public List<String>
      getRemoveList() {
        return remove_;
      }
      /**
       * <code>repeated string remove = 3;</code>
       */
      public int getRemoveCount() {
        return remove_.size();
      }
      /**
       * <code>repeated string remove = 3;</code>
       */
      public String getRemove(int index) {
        return remove_.get(index);
      }
      /**
       * <code>repeated string remove = 3;</code>
       */
      public ByteString
      getRemoveBytes(int index) {
        return remove_.getByteString(index);
      }
      
      /**
       * Both lists start as the shared empty list and set as an empty string.
       */
      private void initFields() {
        set_ = "";
        add_ = LazyStringArrayList.EMPTY;
        remove_ = LazyStringArrayList.EMPTY;
      }
      /**
       * -1 until first checked, then 1; no required fields exist, so the check never fails.
       */
      private byte memoizedIsInitialized = -1;
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) {
          return isInitialized == 1;
        }

        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Each list element is written as its own field-2 or field-3 record in list order; empty
       * lists write nothing.
       */
      public void writeTo(CodedOutputStream output)
              throws java.io.IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, getSetBytes());
        }
        for (int i = 0; i < add_.size(); i++) {
          output.writeBytes(2, add_.getByteString(i));
        }
        for (int i = 0; i < remove_.size(); i++) {
          output.writeBytes(3, remove_.getByteString(i));
        }
        getUnknownFields().writeTo(output);
      }
      private int memoizedSerializedSize = -1;
      /**
       * Same cached-size scheme as FileAppenderCfg; repeated strings are summed as bodies first,
       * then one tag byte per element is added.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
          return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream.computeBytesSize(1, getSetBytes());
        }
        {
          int dataSize = 0;
          for (int i = 0; i < add_.size(); i++) {
            // computeBytesSizeNoTag counts only the length varint and the bytes: add = ["a", "bc"]
            // gives (1 + 1) + (1 + 2) = 5.
            dataSize += CodedOutputStream.computeBytesSizeNoTag(add_.getByteString(i));
          }
          size += dataSize;
          // Tags 18 and 26 both fit in one byte, so each element adds exactly one; the example
          // list above totals 5 + 2 = 7 bytes.
          size += 1 * getAddList().size();
        }
        {
          int dataSize = 0;
          for (int i = 0; i < remove_.size(); i++) {
            dataSize += CodedOutputStream.computeBytesSizeNoTag(remove_.getByteString(i));
          }
          size += dataSize;
          size += 1 * getRemoveList().size();
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      /**
       * serialVersionUID is fixed at 0; Java serialization goes through writeReplace below.
       */
      private static final long serialVersionUID = 0L;
      @Override
      protected Object writeReplace()
              throws ObjectStreamException {
        return super.writeReplace();
      }
      
      /**
       * Parse overloads for Topics, all delegating to PARSER.
       */
      public static Topics parseFrom(
              ByteString data)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Topics parseFrom(
              ByteString data,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static Topics parseFrom(byte[] data)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Topics parseFrom(
              byte[] data,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static Topics parseFrom(java.io.InputStream input)
              throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static Topics parseFrom(
              java.io.InputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      public static Topics parseDelimitedFrom(java.io.InputStream input)
              throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static Topics parseDelimitedFrom(
              java.io.InputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static Topics parseFrom(
              CodedInputStream input)
              throws java.io.IOException {
        return PARSER.parseFrom(input);
      }
      public static Topics parseFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      /**
       * newBuilder(prototype) takes the prototype's lists by reference through mergeFrom instead
       * of copying them element by element.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder(Topics prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      @Override
      protected Builder newBuilderForType(
              GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Protobuf type {@code branovia.general.LogConfig.Topics}
       */
      public static final class Builder extends
              GeneratedMessage.Builder<Builder>
              implements TopicsOrBuilder {
        /**
         * Builder for Topics. Here bits 0x02 and 0x04 do not mean presence: they mean the builder
         * owns a private mutable copy of add or remove.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
          return internal_static_branovia_general_LogConfig_Topics_descriptor;
        }
        
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
          return internal_static_branovia_general_LogConfig_Topics_fieldAccessorTable
                  .ensureFieldAccessorsInitialized(
                          Topics.class, Builder.class);
        }
        
        // Construct using LogConfigClass.LogConfig.Topics.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        private Builder(
                BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
          if (Topics.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Lists go back to the shared empty list and their ownership bits are cleared, so the next
         * addAdd or addRemove first makes a private copy.
         */
        public Builder clear() {
          super.clear();
          set_ = "";
          bitField0_ = (bitField0_ & ~0x00000001);
          add_ = LazyStringArrayList.EMPTY;
          bitField0_ = (bitField0_ & ~0x00000002);
          remove_ = LazyStringArrayList.EMPTY;
          bitField0_ = (bitField0_ & ~0x00000004);
          return this;
        }
        
        /**
         * Clones through buildPartial, so both builders end up holding the same unmodifiable lists
         * and each copies before its own next edit.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public Descriptors.Descriptor
        getDescriptorForType() {
          return internal_static_branovia_general_LogConfig_Topics_descriptor;
        }
        
        public Topics getDefaultInstanceForType() {
          return Topics.getDefaultInstance();
        }
        
        /**
         * Never throws for Topics, because isInitialized always returns true.
         */
        public Topics build() {
          Topics result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Only bit 0x01 passes into the result. Each owned list is wrapped unmodifiable and its
         * ownership bit cleared, so the message and the builder share it read-only.
         */
        public Topics buildPartial() {
          Topics result = new Topics(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.set_ = set_;
          // Clearing the bit here makes the builder's next change to add copy the list first, so
          // the already built message does not see it.
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            add_ = new UnmodifiableLazyStringList(
                    add_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.add_ = add_;
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            remove_ = new UnmodifiableLazyStringList(
                    remove_);
            bitField0_ = (bitField0_ & ~0x00000004);
          }
          result.remove_ = remove_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        public Builder mergeFrom(Message other) {
          if (other instanceof Topics) {
            return mergeFrom((Topics)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * The set string is replaced if present, and list elements are appended. If this builder's
         * list is empty, the other list is adopted as is, with its ownership bit cleared so any
         * later edit copies it: add [x] merged with [y, z] gives [x, y, z].
         */
        public Builder mergeFrom(Topics other) {
          if (other == Topics.getDefaultInstance()) {
            return this;
          }
          if (other.hasSet()) {
            bitField0_ |= 0x00000001;
            set_ = other.set_;
            onChanged();
          }
          if (!other.add_.isEmpty()) {
            if (add_.isEmpty()) {
              add_ = other.add_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureAddIsMutable();
              add_.addAll(other.add_);
            }
            onChanged();
          }
          if (!other.remove_.isEmpty()) {
            if (remove_.isEmpty()) {
              remove_ = other.remove_;
              bitField0_ = (bitField0_ & ~0x00000004);
            } else {
              ensureRemoveIsMutable();
              remove_.addAll(other.remove_);
            }
            onChanged();
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        public final boolean isInitialized() {
          return true;
        }
        
        /**
         * Keeps what was read before a parse error by merging the partial message, then rethrows.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
          Topics parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (Topics) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        /**
         * Bit 0x01 marks set as present; 0x02 and 0x04 mark add and remove as builder-owned
         * copies.
         */
        private int bitField0_;
        
        // optional string set = 1;
        private Object set_ = "";
        /**
         * <code>optional string set = 1;</code>
         */
        public boolean hasSet() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string set = 1;</code>
         */
        public String getSet() {
          // Caches the decoded String without a UTF-8 validity check, like the other builder
          // string getters.
          Object ref = set_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            set_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string set = 1;</code>
         */
        public ByteString
        getSetBytes() {
          Object ref = set_;
          if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            set_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string set = 1;</code>
         */
        public Builder setSet(
                String value) {
          // Rejects null; an empty string is accepted and marks set as present.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000001;
          set_ = value;
          onChanged();
          return this;
        }
        /**
         * <code>optional string set = 1;</code>
         */
        public Builder clearSet() {
          // Restores the default instance's empty string and clears bit 0x01.
          bitField0_ = (bitField0_ & ~0x00000001);
          set_ = getDefaultInstance().getSet();
          onChanged();
          return this;
        }
        /**
         * <code>optional string set = 1;</code>
         */
        public Builder setSetBytes(
                ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000001;
          set_ = value;
          onChanged();
          return this;
        }
        
        // repeated string add = 2;
        private LazyStringList add_ = LazyStringArrayList.EMPTY;
        /**
         * Copy-on-write: the first edit after build, merge or clear copies the current elements
         * into a new list; later edits reuse that copy until the bit is cleared again.
         */
        private void ensureAddIsMutable() {
          if (!((bitField0_ & 0x00000002) == 0x00000002)) {
            add_ = new LazyStringArrayList(add_);
            bitField0_ |= 0x00000002;
          }
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public List<String>
        getAddList() {
          // Wraps the list held at call time. A later edit that replaces add_ through
          // ensureAddIsMutable is not seen by a view taken earlier.
          return java.util.Collections.unmodifiableList(add_);
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public int getAddCount() {
          return add_.size();
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public String getAdd(int index) {
          return add_.get(index);
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public ByteString
        getAddBytes(int index) {
          return add_.getByteString(index);
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public Builder setAdd(
                int index, String value) {
          // Replaces an existing element only; index must already exist, so setAdd(0, "x") on an
          // empty list throws IndexOutOfBoundsException.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAddIsMutable();
          add_.set(index, value);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public Builder addAdd(
                String value) {
          // Appends after making sure the list is owned, so lists shared with built messages stay
          // untouched.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAddIsMutable();
          add_.add(value);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public Builder addAllAdd(
                Iterable<String> values) {
          // Appends every value in iteration order through the library helper, after the list is
          // made mutable.
          ensureAddIsMutable();
          super.addAll(values, add_);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public Builder clearAdd() {
          // Replaces the list with the shared empty one rather than clearing it in place, so a
          // list shared with a built message keeps its elements.
          add_ = LazyStringArrayList.EMPTY;
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string add = 2;</code>
         */
        public Builder addAddBytes(
                ByteString value) {
          // Appends raw bytes without UTF-8 checking; getAdd decodes them later.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureAddIsMutable();
          add_.add(value);
          onChanged();
          return this;
        }
        
        // repeated string remove = 3;
        private LazyStringList remove_ = LazyStringArrayList.EMPTY;
        /**
         * Same copy-on-write rule as ensureAddIsMutable, using bit 0x04 for the remove list.
         */
        private void ensureRemoveIsMutable() {
          if (!((bitField0_ & 0x00000004) == 0x00000004)) {
            remove_ = new LazyStringArrayList(remove_);
            bitField0_ |= 0x00000004;
          }
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public List<String>
        getRemoveList() {
          // Read-only view of the remove list held at call time, with the same caveat as
          // getAddList.
          return java.util.Collections.unmodifiableList(remove_);
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public int getRemoveCount() {
          return remove_.size();
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public String getRemove(int index) {
          return remove_.get(index);
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public ByteString
        getRemoveBytes(int index) {
          return remove_.getByteString(index);
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public Builder setRemove(
                int index, String value) {
          // Index must already exist in remove, or the list throws IndexOutOfBoundsException.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRemoveIsMutable();
          remove_.set(index, value);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public Builder addRemove(
                String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRemoveIsMutable();
          remove_.add(value);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public Builder addAllRemove(
                Iterable<String> values) {
          // Appends all values to remove in iteration order, after copying the list if it is
          // shared.
          ensureRemoveIsMutable();
          super.addAll(values, remove_);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public Builder clearRemove() {
          // Swaps in the shared empty list, leaving any list held by a built message unchanged.
          remove_ = LazyStringArrayList.EMPTY;
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string remove = 3;</code>
         */
        public Builder addRemoveBytes(
                ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRemoveIsMutable();
          remove_.add(value);
          onChanged();
          return this;
        }
      }
      
      static {
        // Creates the shared Topics default during class initialization.
        defaultInstance = new Topics(true);
        defaultInstance.initFields();
      }
    }
    
    /**
     * Presence bits: 0x01 level, 0x02 topics, 0x04 appender, 0x08 fileCfg, 0x10 auxAppender, 0x20
     * auxLevel, 0x40 addPrefix.
     */
    private int bitField0_;
    // optional string level = 1 [default = "DEBUG"];
    public static final int LEVEL_FIELD_NUMBER = 1;
    /**
     * String or ByteString, switched and cached by the two getters below.
     */
    private Object level_;
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    public boolean hasLevel() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    public String getLevel() {
      // Returns "DEBUG" when level is absent. Bytes are cached as a String only if valid UTF-8, so
      // invalid input is written back unchanged.
      Object ref = level_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          level_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    public ByteString
    getLevelBytes() {
      Object ref = level_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        level_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional .branovia.general.LogConfig.Topics topics = 2;
    public static final int TOPICS_FIELD_NUMBER = 2;
    /**
     * Never null in a parsed or built message: initFields sets the default Topics, and
     * buildPartial copies a value the builder keeps non-null.
     */
    private Topics topics_;
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    public boolean hasTopics() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    public Topics getTopics() {
      // Returns the empty default Topics when absent; check hasTopics to tell that apart from an
      // explicitly sent empty record.
      return topics_;
    }
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    public TopicsOrBuilder getTopicsOrBuilder() {
      return topics_;
    }
    
    // optional string appender = 3 [default = "DEBUGOUT"];
    public static final int APPENDER_FIELD_NUMBER = 3;
    private Object appender_;
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    public boolean hasAppender() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    public String getAppender() {
      // Returns "DEBUGOUT" when absent, decoded and cached the same way as getLevel.
      Object ref = appender_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          appender_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    public ByteString
    getAppenderBytes() {
      Object ref = appender_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        appender_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;
    public static final int FILECFG_FIELD_NUMBER = 4;
    private FileAppenderCfg fileCfg_;
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    public boolean hasFileCfg() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    public FileAppenderCfg getFileCfg() {
      // Returns the FileAppenderCfg default instance when absent, never null.
      return fileCfg_;
    }
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    public FileAppenderCfgOrBuilder getFileCfgOrBuilder() {
      return fileCfg_;
    }
    
    // optional string auxAppender = 5;
    public static final int AUXAPPENDER_FIELD_NUMBER = 5;
    private Object auxAppender_;
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    public boolean hasAuxAppender() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    public String getAuxAppender() {
      // Returns "" when absent; decoding follows the same UTF-8 rule as getLevel.
      Object ref = auxAppender_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          auxAppender_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    public ByteString
    getAuxAppenderBytes() {
      Object ref = auxAppender_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        auxAppender_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional string auxLevel = 6 [default = "DEBUG"];
    public static final int AUXLEVEL_FIELD_NUMBER = 6;
    private Object auxLevel_;
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    public boolean hasAuxLevel() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    public String getAuxLevel() {
      // Returns "DEBUG" when absent, independent of the level field.
      Object ref = auxLevel_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
                (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          auxLevel_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    public ByteString
    getAuxLevelBytes() {
      Object ref = auxLevel_;
      if (ref instanceof String) {
        ByteString b =
                ByteString.copyFromUtf8(
                        (String) ref);
        auxLevel_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional bool addPrefix = 7 [default = true];
    public static final int ADDPREFIX_FIELD_NUMBER = 7;
    private boolean addPrefix_;
    /**
     * <code>optional bool addPrefix = 7 [default = true];</code>
     */
    public boolean hasAddPrefix() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * <code>optional bool addPrefix = 7 [default = true];</code>
     */
    public boolean getAddPrefix() {
      // Returns true when absent, so only an explicit false turns the prefix flag off.
      return addPrefix_;
    }
    
    /**
     * Sets the defaults noted on each getter; reading the nested default instances forces their
     * classes to initialize first.
     */
    private void initFields() {
      level_ = "DEBUG";
      topics_ = Topics.getDefaultInstance();
      appender_ = "DEBUGOUT";
      fileCfg_ = FileAppenderCfg.getDefaultInstance();
      auxAppender_ = "";
      auxLevel_ = "DEBUG";
      addPrefix_ = true;
    }
    private byte memoizedIsInitialized = -1;
    /**
     * No field is required and the nested types have no required fields either, so this caches 1
     * without checking the nested messages.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) {
        return isInitialized == 1;
      }

      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * The nested messages are written with a length prefix taken from their own getSerializedSize,
     * which the call at the top has already computed and cached.
     */
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getLevelBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(2, topics_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getAppenderBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeMessage(4, fileCfg_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getAuxAppenderBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getAuxLevelBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBool(7, addPrefix_);
      }
      getUnknownFields().writeTo(output);
    }
    private int memoizedSerializedSize = -1;
    /**
     * Sums the present fields. computeMessageSize counts the tag, a length varint and the nested
     * size: topics with set "a" has body 3 and adds 1 + 1 + 3 = 5 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, getLevelBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // An explicitly set but empty Topics still costs 2 bytes, one tag byte and a zero length.
        size += CodedOutputStream.computeMessageSize(2, topics_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, getAppenderBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeMessageSize(4, fileCfg_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream.computeBytesSize(5, getAuxAppenderBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream.computeBytesSize(6, getAuxLevelBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream.computeBoolSize(7, addPrefix_);
      }
      // Unknown fields are counted so that writeTo's output length matches this value.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
            throws ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Parse overloads for the top-level message, all delegating to PARSER.
     */
    public static LogConfig parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static LogConfig parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static LogConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static LogConfig parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static LogConfig parseFrom(java.io.InputStream input)
            throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static LogConfig parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Expects a varint length prefix before the message bytes.
     */
    public static LogConfig parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static LogConfig parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static LogConfig parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static LogConfig parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * newBuilder(prototype) merges only present fields, so defaults the prototype never set are
     * not marked present in the builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(LogConfig prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
            GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code branovia.general.LogConfig}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder>
            implements LogConfigOrBuilder {
      /**
       * Builder for LogConfig. The two nested fields are kept either as plain messages or, once a
       * sub-builder is requested, inside a SingleFieldBuilder.
       */
      public static final Descriptors.Descriptor
      getDescriptor() {
        return internal_static_branovia_general_LogConfig_descriptor;
      }
      
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return internal_static_branovia_general_LogConfig_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        LogConfig.class, Builder.class);
      }
      
      // Construct using LogConfigClass.LogConfig.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      private Builder(
              BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library's alwaysUseFieldBuilders flag is on, both nested field builders are
       * created at once instead of on first request.
       */
      private void maybeForceBuilderInitialization() {
        if (LogConfig.alwaysUseFieldBuilders) {
          getTopicsFieldBuilder();
          getFileCfgFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * A nested field that already has a field builder is cleared in place, so a sub-builder
       * obtained earlier stays attached; otherwise the field returns to the default instance.
       */
      public Builder clear() {
        super.clear();
        level_ = "DEBUG";
        bitField0_ = (bitField0_ & ~0x00000001);
        if (topicsBuilder_ == null) {
          topics_ = Topics.getDefaultInstance();
        } else {
          topicsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        appender_ = "DEBUGOUT";
        bitField0_ = (bitField0_ & ~0x00000004);
        if (fileCfgBuilder_ == null) {
          fileCfg_ = FileAppenderCfg.getDefaultInstance();
        } else {
          fileCfgBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000008);
        auxAppender_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        auxLevel_ = "DEBUG";
        bitField0_ = (bitField0_ & ~0x00000020);
        addPrefix_ = true;
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }
      
      /**
       * Independent copy made by building the current state and merging it into a new builder.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public Descriptors.Descriptor
      getDescriptorForType() {
        return internal_static_branovia_general_LogConfig_descriptor;
      }
      
      public LogConfig getDefaultInstanceForType() {
        return LogConfig.getDefaultInstance();
      }
      
      /**
       * Never throws, because LogConfig.isInitialized always returns true.
       */
      public LogConfig build() {
        LogConfig result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies each value, taking nested messages from their field builder when one exists, and
       * passes only set bits into the result. A builder with only setAddPrefix(false) gives bits
       * 0x40, and the result still reads level "DEBUG".
       */
      public LogConfig buildPartial() {
        LogConfig result = new LogConfig(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.level_ = level_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        if (topicsBuilder_ == null) {
          result.topics_ = topics_;
        } else {
          // Builds the nested Topics from the field builder's current state, including changes
          // made through getTopicsBuilder.
          result.topics_ = topicsBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.appender_ = appender_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        if (fileCfgBuilder_ == null) {
          result.fileCfg_ = fileCfg_;
        } else {
          result.fileCfg_ = fileCfgBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.auxAppender_ = auxAppender_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.auxLevel_ = auxLevel_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.addPrefix_ = addPrefix_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof LogConfig) {
          return mergeFrom((LogConfig)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Strings and addPrefix are overwritten when present in other; the nested records are merged
       * field by field through mergeTopics and mergeFileCfg instead of being replaced.
       */
      public Builder mergeFrom(LogConfig other) {
        if (other == LogConfig.getDefaultInstance()) {
          return this;
        }
        if (other.hasLevel()) {
          bitField0_ |= 0x00000001;
          level_ = other.level_;
          onChanged();
        }
        if (other.hasTopics()) {
          mergeTopics(other.getTopics());
        }
        if (other.hasAppender()) {
          bitField0_ |= 0x00000004;
          appender_ = other.appender_;
          onChanged();
        }
        if (other.hasFileCfg()) {
          mergeFileCfg(other.getFileCfg());
        }
        if (other.hasAuxAppender()) {
          bitField0_ |= 0x00000010;
          auxAppender_ = other.auxAppender_;
          onChanged();
        }
        if (other.hasAuxLevel()) {
          bitField0_ |= 0x00000020;
          auxLevel_ = other.auxLevel_;
          onChanged();
        }
        if (other.hasAddPrefix()) {
          setAddPrefix(other.getAddPrefix());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Merges the partial message on a parse error before rethrowing, so fields read before the
       * failure are kept.
       */
      public Builder mergeFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
        LogConfig parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (LogConfig) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as the message's bitField0_.
       */
      private int bitField0_;
      
      // optional string level = 1 [default = "DEBUG"];
      private Object level_ = "DEBUG";
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public boolean hasLevel() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public String getLevel() {
        // Caches the decoded String without a UTF-8 validity check.
        Object ref = level_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          level_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public ByteString
      getLevelBytes() {
        Object ref = level_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          level_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public Builder setLevel(
              String value) {
        // Null is rejected; setLevel("DEBUG") still marks the field present, so it is written even
        // though it equals the default.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        level_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public Builder clearLevel() {
        // Restores "DEBUG" from the default instance and clears bit 0x01, so level is not written.
        bitField0_ = (bitField0_ & ~0x00000001);
        level_ = getDefaultInstance().getLevel();
        onChanged();
        return this;
      }
      /**
       * <code>optional string level = 1 [default = "DEBUG"];</code>
       */
      public Builder setLevelBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        level_ = value;
        onChanged();
        return this;
      }
      
      // optional .branovia.general.LogConfig.Topics topics = 2;
      private Topics topics_ = Topics.getDefaultInstance();
      /**
       * Null until a sub-builder is first requested. From then on it owns the value and topics_ is
       * null, which is why every topics accessor checks it first.
       */
      private SingleFieldBuilder<
              Topics, Topics.Builder, TopicsOrBuilder> topicsBuilder_;
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public boolean hasTopics() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Topics getTopics() {
        // Reads from the field builder when one exists, so changes made through getTopicsBuilder
        // show up here.
        if (topicsBuilder_ == null) {
          return topics_;
        } else {
          return topicsBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Builder setTopics(Topics value) {
        // Replaces the whole record and marks it present; the null check applies only without a
        // field builder, which performs its own.
        if (topicsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          topics_ = value;
          onChanged();
        } else {
          topicsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Builder setTopics(
              Topics.Builder builderForValue) {
        // Builds the passed builder right away, so later changes to builderForValue do not reach
        // this field.
        if (topicsBuilder_ == null) {
          topics_ = builderForValue.build();
          onChanged();
        } else {
          topicsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Builder mergeTopics(Topics value) {
        // Merges field by field only when topics is already present and not the default instance;
        // otherwise the value is taken as is. Existing set "a" merged with add ["b"] keeps set "a"
        // and adds "b".
        if (topicsBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
                  topics_ != Topics.getDefaultInstance()) {
            topics_ =
                    Topics.newBuilder(topics_).mergeFrom(value).buildPartial();
          } else {
            topics_ = value;
          }
          onChanged();
        } else {
          topicsBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Builder clearTopics() {
        // Returns the field to the default Topics and clears bit 0x02; an existing field builder
        // is cleared rather than dropped.
        if (topicsBuilder_ == null) {
          topics_ = Topics.getDefaultInstance();
          onChanged();
        } else {
          topicsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public Topics.Builder getTopicsBuilder() {
        // Marks topics present even if the caller then changes nothing, so calling only this still
        // writes an empty 2-byte topics record.
        bitField0_ |= 0x00000002;
        onChanged();
        return getTopicsFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      public TopicsOrBuilder getTopicsOrBuilder() {
        // Returns the live sub-builder view when one exists, avoiding a build just to read values.
        if (topicsBuilder_ != null) {
          return topicsBuilder_.getMessageOrBuilder();
        } else {
          return topics_;
        }
      }
      /**
       * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
       */
      private SingleFieldBuilder<
              Topics, Topics.Builder, TopicsOrBuilder>
      getTopicsFieldBuilder() {
        // Hands the current value to a new SingleFieldBuilder tied to this builder as parent, so
        // edits in the child mark this builder changed.
        if (topicsBuilder_ == null) {
          topicsBuilder_ = new SingleFieldBuilder<
                  Topics, Topics.Builder, TopicsOrBuilder>(
                  topics_,
                  getParentForChildren(),
                  isClean());
          // After the handover the field builder is the single holder of the value; code reading
          // topics_ directly must check topicsBuilder_ first.
          topics_ = null;
        }
        return topicsBuilder_;
      }
      
      // optional string appender = 3 [default = "DEBUGOUT"];
      private Object appender_ = "DEBUGOUT";
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public boolean hasAppender() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public String getAppender() {
        // Caches the decoded appender String without a UTF-8 check.
        Object ref = appender_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          appender_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public ByteString
      getAppenderBytes() {
        Object ref = appender_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          appender_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public Builder setAppender(
              String value) {
        // Rejects null; any other string, including "DEBUGOUT", marks appender present.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        appender_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public Builder clearAppender() {
        // Restores "DEBUGOUT" from the default instance and clears bit 0x04.
        bitField0_ = (bitField0_ & ~0x00000004);
        appender_ = getDefaultInstance().getAppender();
        onChanged();
        return this;
      }
      /**
       * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
       */
      public Builder setAppenderBytes(
              ByteString value) {
        // Stores the appender bytes unchecked for later decoding.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        appender_ = value;
        onChanged();
        return this;
      }
      
      // optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;
      private FileAppenderCfg fileCfg_ = FileAppenderCfg.getDefaultInstance();
      /**
       * Null until a sub-builder is requested; it follows the same ownership rule as
       * topicsBuilder_.
       */
      private SingleFieldBuilder<
              FileAppenderCfg, FileAppenderCfg.Builder, FileAppenderCfgOrBuilder> fileCfgBuilder_;
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public boolean hasFileCfg() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public FileAppenderCfg getFileCfg() {
        // Reads through the field builder when present, so edits made via getFileCfgBuilder are
        // visible.
        if (fileCfgBuilder_ == null) {
          return fileCfg_;
        } else {
          return fileCfgBuilder_.getMessage();
        }
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public Builder setFileCfg(FileAppenderCfg value) {
        // Replaces the whole FileAppenderCfg and marks bit 0x08.
        if (fileCfgBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          fileCfg_ = value;
          onChanged();
        } else {
          fileCfgBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public Builder setFileCfg(
              FileAppenderCfg.Builder builderForValue) {
        // Builds builderForValue immediately; later edits to it do not affect this field.
        if (fileCfgBuilder_ == null) {
          fileCfg_ = builderForValue.build();
          onChanged();
        } else {
          fileCfgBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public Builder mergeFileCfg(FileAppenderCfg value) {
        // Merges into an existing non-default record, so a present filename survives merging a
        // value that sets only saveLast; otherwise the value replaces the field.
        if (fileCfgBuilder_ == null) {
          if (((bitField0_ & 0x00000008) == 0x00000008) &&
                  fileCfg_ != FileAppenderCfg.getDefaultInstance()) {
            fileCfg_ =
                    FileAppenderCfg.newBuilder(fileCfg_).mergeFrom(value).buildPartial();
          } else {
            fileCfg_ = value;
          }
          onChanged();
        } else {
          fileCfgBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public Builder clearFileCfg() {
        // Returns to the FileAppenderCfg default and clears bit 0x08, clearing any field builder
        // in place.
        if (fileCfgBuilder_ == null) {
          fileCfg_ = FileAppenderCfg.getDefaultInstance();
          onChanged();
        } else {
          fileCfgBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public FileAppenderCfg.Builder getFileCfgBuilder() {
        // Marks fileCfg present as a side effect, so even an untouched sub-builder makes writeTo
        // emit an empty field-4 record.
        bitField0_ |= 0x00000008;
        onChanged();
        return getFileCfgFieldBuilder().getBuilder();
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      public FileAppenderCfgOrBuilder getFileCfgOrBuilder() {
        // Avoids building when a sub-builder exists by returning its read view.
        if (fileCfgBuilder_ != null) {
          return fileCfgBuilder_.getMessageOrBuilder();
        } else {
          return fileCfg_;
        }
      }
      /**
       * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
       */
      private SingleFieldBuilder<
              FileAppenderCfg, FileAppenderCfg.Builder, FileAppenderCfgOrBuilder>
      getFileCfgFieldBuilder() {
        // Moves the current value into a new field builder and nulls fileCfg_, so the field
        // builder then holds the only copy.
        if (fileCfgBuilder_ == null) {
          fileCfgBuilder_ = new SingleFieldBuilder<
                  FileAppenderCfg, FileAppenderCfg.Builder, FileAppenderCfgOrBuilder>(
                  fileCfg_,
                  getParentForChildren(),
                  isClean());
          fileCfg_ = null;
        }
        return fileCfgBuilder_;
      }
      
      // optional string auxAppender = 5;
      private Object auxAppender_ = "";
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public boolean hasAuxAppender() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public String getAuxAppender() {
        // Caches the decoded auxAppender String without a UTF-8 check.
        Object ref = auxAppender_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          auxAppender_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public ByteString
      getAuxAppenderBytes() {
        Object ref = auxAppender_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          auxAppender_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public Builder setAuxAppender(
              String value) {
        // Rejects null; an empty string marks auxAppender present even though it equals the
        // default.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        auxAppender_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public Builder clearAuxAppender() {
        // Restores the default instance's empty string and clears bit 0x10.
        bitField0_ = (bitField0_ & ~0x00000010);
        auxAppender_ = getDefaultInstance().getAuxAppender();
        onChanged();
        return this;
      }
      /**
       * <code>optional string auxAppender = 5;</code>
       */
      public Builder setAuxAppenderBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        auxAppender_ = value;
        onChanged();
        return this;
      }
      
      // optional string auxLevel = 6 [default = "DEBUG"];
      private Object auxLevel_ = "DEBUG";
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public boolean hasAuxLevel() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public String getAuxLevel() {
        // Caches the decoded auxLevel String without a UTF-8 check.
        Object ref = auxLevel_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          auxLevel_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public ByteString
      getAuxLevelBytes() {
        Object ref = auxLevel_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          auxLevel_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public Builder setAuxLevel(
              String value) {
        // Rejects null and marks auxLevel present.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        auxLevel_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public Builder clearAuxLevel() {
        // Restores "DEBUG" from the default instance and clears bit 0x20.
        bitField0_ = (bitField0_ & ~0x00000020);
        auxLevel_ = getDefaultInstance().getAuxLevel();
        onChanged();
        return this;
      }
      /**
       * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
       */
      public Builder setAuxLevelBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        auxLevel_ = value;
        onChanged();
        return this;
      }
      
      // optional bool addPrefix = 7 [default = true];
      private boolean addPrefix_ = true;
      /**
       * <code>optional bool addPrefix = 7 [default = true];</code>
       */
      public boolean hasAddPrefix() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * <code>optional bool addPrefix = 7 [default = true];</code>
       */
      public boolean getAddPrefix() {
        return addPrefix_;
      }
      /**
       * <code>optional bool addPrefix = 7 [default = true];</code>
       */
      public Builder setAddPrefix(boolean value) {
        // Marks addPrefix present for either value, so an explicit true is also written.
        bitField0_ |= 0x00000040;
        addPrefix_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional bool addPrefix = 7 [default = true];</code>
       */
      public Builder clearAddPrefix() {
        // Resets to true, the declared default, and clears bit 0x40 so the field is omitted.
        bitField0_ = (bitField0_ & ~0x00000040);
        addPrefix_ = true;
        onChanged();
        return this;
      }
    }
    
    static {
      // Builds the shared LogConfig default; initFields here reads the nested defaults, which must
      // already be initialized.
      defaultInstance = new LogConfig(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view of LogConfig shared by the message and its Builder; its nested getters return
   * message types, plus OrBuilder variants that can expose a live sub-builder.
   */
  public interface LogConfigOrBuilder
          extends MessageOrBuilder {
    
    // optional string level = 1 [default = "DEBUG"];
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    boolean hasLevel();
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    String getLevel();
    /**
     * <code>optional string level = 1 [default = "DEBUG"];</code>
     */
    ByteString
    getLevelBytes();
    
    // optional .branovia.general.LogConfig.Topics topics = 2;
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    boolean hasTopics();
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    LogConfig.Topics getTopics();
    /**
     * <code>optional .branovia.general.LogConfig.Topics topics = 2;</code>
     */
    LogConfig.TopicsOrBuilder getTopicsOrBuilder();
    
    // optional string appender = 3 [default = "DEBUGOUT"];
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    boolean hasAppender();
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    String getAppender();
    /**
     * <code>optional string appender = 3 [default = "DEBUGOUT"];</code>
     */
    ByteString
    getAppenderBytes();
    
    // optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    boolean hasFileCfg();
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    LogConfig.FileAppenderCfg getFileCfg();
    /**
     * <code>optional .branovia.general.LogConfig.FileAppenderCfg fileCfg = 4;</code>
     */
    LogConfig.FileAppenderCfgOrBuilder getFileCfgOrBuilder();
    
    // optional string auxAppender = 5;
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    boolean hasAuxAppender();
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    String getAuxAppender();
    /**
     * <code>optional string auxAppender = 5;</code>
     */
    ByteString
    getAuxAppenderBytes();
    
    // optional string auxLevel = 6 [default = "DEBUG"];
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    boolean hasAuxLevel();
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    String getAuxLevel();
    /**
     * <code>optional string auxLevel = 6 [default = "DEBUG"];</code>
     */
    ByteString
    getAuxLevelBytes();
    
    // optional bool addPrefix = 7 [default = true];
    /**
     * <code>optional bool addPrefix = 7 [default = true];</code>
     */
    boolean hasAddPrefix();
    /**
     * <code>optional bool addPrefix = 7 [default = true];</code>
     */
    boolean getAddPrefix();
  }
  
  /**
   * Null until the static block's assigner runs; every getDescriptor and accessor table lookup in
   * this file reads these fields.
   */
  private static Descriptors.Descriptor
          internal_static_branovia_general_LogConfig_descriptor;
  private static
  GeneratedMessage.FieldAccessorTable
          internal_static_branovia_general_LogConfig_fieldAccessorTable;
  private static Descriptors.Descriptor
          internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor;
  private static
  GeneratedMessage.FieldAccessorTable
          internal_static_branovia_general_LogConfig_FileAppenderCfg_fieldAccessorTable;
  private static Descriptors.Descriptor
          internal_static_branovia_general_LogConfig_Topics_descriptor;
  private static
  GeneratedMessage.FieldAccessorTable
          internal_static_branovia_general_LogConfig_Topics_fieldAccessorTable;
  
  /**
   * Returns the file-level descriptor assigned during class initialization.
   */
  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
          descriptor;
  static {
    // Serialized form of the file's schema split into string pieces; it is passed unchanged to the
    // library to build the descriptors.
    String[] descriptorData = {
            "\012 branovia/general/logConfig.proto\022\020bran" +
            "ovia.general\"\254\004\012\011LogConfig\022\033\012\005level\030\001 \001(" +
            "\011:\005DEBUGR\005level\022:\012\006topics\030\002 \001(\0132\".branov" +
            "ia.general.LogConfig.TopicsR\006topics\022$\012\010a" +
            "ppender\030\003 \001(\011:\010DEBUGOUTR\010appender\022E\012\007fil" +
            "eCfg\030\004 \001(\0132+.branovia.general.LogConfig." +
            "FileAppenderCfgR\007fileCfg\022 \012\013auxAppender\030" +
            "\005 \001(\011R\013auxAppender\022!\012\010auxLevel\030\006 \001(\011:\005DE" +
            "BUGR\010auxLevel\022\"\012\011addPrefix\030\007 \001(\010:\004trueR\011" +
            "addPrefix\032\251\001\012\017FileAppenderCfg\022\030\012\007restart" +
            "\030\001 \001(\011R\007restart\022\035\012\010saveLast\030\002 \001(\015:\0010R\010sa" +
            "veLast\022 \012\013startupOpen\030\003 \001(\010R\013startupOpen" +
            "\022\032\012\010filename\030\004 \001(\011R\010filename\022\037\012\011saveFirs" +
            "t\030\005 \001(\015:\0010R\011saveFirst\032D\012\006Topics\022\020\012\003set\030\001" +
            " \001(\011R\003set\022\020\012\003add\030\002 \003(\011R\003add\022\026\012\006remove\030\003 " +
            "\003(\011R\006removeB%\012\023com.branovia.configB\016LogC" +
            "onfigClass"
    };
    // The library calls this once it has built the file descriptor, and it fills the static
    // descriptor fields and accessor tables from it.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
            new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
              public ExtensionRegistry assignDescriptors(
                      Descriptors.FileDescriptor root) {
                descriptor = root;
                // Index 0 of the top-level message types is LogConfig; the indices must follow the
                // order of declarations in the schema data.
                internal_static_branovia_general_LogConfig_descriptor =
                        getDescriptor().getMessageTypes().get(0);
                // Names in schema field order; the library uses each name to find the matching
                // getX, setX and hasX methods on the message and builder classes.
                internal_static_branovia_general_LogConfig_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_branovia_general_LogConfig_descriptor,
                        new String[] { "Level", "Topics", "Appender", "FileCfg", "AuxAppender", "AuxLevel", "AddPrefix", });
                // Nested type 0 is FileAppenderCfg and nested type 1 is Topics; swapping the
                // indices would bind each class to the other's fields.
                internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor =
                        internal_static_branovia_general_LogConfig_descriptor.getNestedTypes().get(0);
                internal_static_branovia_general_LogConfig_FileAppenderCfg_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_branovia_general_LogConfig_FileAppenderCfg_descriptor,
                        new String[] { "Restart", "SaveLast", "StartupOpen", "Filename", "SaveFirst", });
                internal_static_branovia_general_LogConfig_Topics_descriptor =
                        internal_static_branovia_general_LogConfig_descriptor.getNestedTypes().get(1);
                internal_static_branovia_general_LogConfig_Topics_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_branovia_general_LogConfig_Topics_descriptor,
                        new String[] { "Set", "Add", "Remove", });
                // Returning null means no extension registry needs to be filled for this file.
                return null;
              }
            };
    // Parses the schema data with no dependency files, then invokes the assigner; it runs when the
    // outer class initializes.
    Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                    new Descriptors.FileDescriptor[] {
                    }, assigner);
  }
}
