/*
 * Holds the message classes for a program image and its binary protobuf encoding. A Program has an
 * ordered list of Module entries and an optional main module name. Each Module pairs a required
 * name with one CodeDefinition. A CodeDefinition holds code bytes, counts, name tables and a list
 * of ConstValue constants. A ConstValue has a required Type plus optional payload fields, and may
 * nest tuple items and further CodeDefinitions. Parsing goes from each static PARSER into a
 * private stream constructor, building goes through each nested Builder's buildPartial, and the
 * closing static initializer fills the descriptor statics that getDescriptor and the accessor
 * tables read.
 */
package branovia.script;

/**
 * Outer container for the nested message, builder and interface types. It also owns the static
 * descriptor state that is filled once when the class initializes.
 */
public final class Script {
  /**
   * The private constructor means the class is only used through its static members and nested
   * types.
   */
  private Script() {}
  /**
   * Registers nothing, so the registry passed in is left unchanged; it exists so callers can treat
   * this file like any other message file.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Read view shared by Program and Program.Builder, so code can inspect a finished message or a
   * builder in progress through one type.
   */
  public interface ProgramOrBuilder
      extends com.google.protobuf.MessageOrBuilder {

    // repeated .branovia.script.Module module = 1;
    java.util.List<branovia.script.Script.Module> 
        getModuleList();
    /**
     * In both implementations this indexes the underlying list, so an index outside 0 to
     * getModuleCount()-1 throws IndexOutOfBoundsException.
     */
    branovia.script.Script.Module getModule(int index);
    int getModuleCount();
    /**
     * Returns the same elements as getModuleList, typed as the read view; on a builder in
     * field-builder mode, the elements may be live Module.Builder objects rather than built
     * messages.
     */
    java.util.List<? extends branovia.script.Script.ModuleOrBuilder> 
        getModuleOrBuilderList();
    branovia.script.Script.ModuleOrBuilder getModuleOrBuilder(
        int index);

    // optional string mainModuleName = 2;
    boolean hasMainModuleName();
    /**
     * Returns "" when the name was never set; use hasMainModuleName to tell an explicitly set
     * empty name from an absent one.
     */
    String getMainModuleName();
    /**
     * The UTF-8 encoding of the name, as it is written to the wire.
     */
    com.google.protobuf.ByteString
        getMainModuleNameBytes();
  }
  /**
   * Immutable once constructed: it is built only from a Builder, from a stream, or as the shared
   * default instance. Its lists are wrapped unmodifiable before the message escapes, and its
   * memoized size and initialization results depend on that immutability.
   */
  public static final class Program extends
      com.google.protobuf.GeneratedMessage
      implements ProgramOrBuilder {
    // Use Program.newBuilder() to construct.
    private Program(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      // The base constructor takes the builder's state; the unknown fields are copied next so that
      // fields with tags this class does not know still round-trip through writeTo.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block that creates defaultInstance. It leaves the field values unset
     * until that block calls initFields, so no other code should construct through it.
     */
    private Program(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * Shared empty Program returned by getDefaultInstance. Builder.mergeFrom compares against it
     * by identity to skip merging an empty message.
     */
    private static final Program defaultInstance;
    public static Program getDefaultInstance() {
      return defaultInstance;
    }
    
    public Program getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Fields read from the wire whose tags match no case in the parse loop; writeTo and
     * getSerializedSize include them, so unknown data is preserved on re-encoding.
     */
    private final com.google.protobuf.UnknownFieldSet unknownFields;
    @Override
    public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one Program from the stream. Each tag selects a case, fields seen again overwrite or
     * append, and on any failure the exception carries the partly filled message.
     */
    private Program(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Defaults come first, so fields missing from the input read as an empty module list and an
      // empty name.
      initFields();
      // Local, parse-only flags: bit 0x1 records that module_ was swapped for a fresh ArrayList
      // during this parse, so the finally block wraps only a list this constructor created.
      int mutable_bitField0_ = 0;
      // Unknown tags accumulate here and are frozen into the final field in the finally block.
      com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input or of an enclosing length limit, which the
          // case 0 branch turns into loop exit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Any tag not listed below is stored in unknownFields; parseUnknownField returns false
            // on an end-group tag, which also ends this message.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 with wire type 2 (1<<3 | 2 = 10), a length-delimited Module; each
            // occurrence appends one element.
            case 10: {
              // module_ starts as the shared immutable empty list from initFields, so the first
              // Module seen replaces it with a private ArrayList and sets the local flag.
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                module_ = new java.util.ArrayList<branovia.script.Script.Module>();
                mutable_bitField0_ |= 0x00000001;
              }
              // The nested Module is read with its own parser, which throws on malformed bytes;
              // required-field checks are not done at this point.
              module_.add(input.readMessage(branovia.script.Script.Module.PARSER, extensionRegistry));
              break;
            }
            // Tag 18 is field 2 with wire type 2 (2<<3 | 2 = 18). The raw bytes are kept, and
            // conversion to String waits for the first getMainModuleName call; if the field
            // repeats, the last occurrence wins.
            case 18: {
              bitField0_ |= 0x00000001;
              mainModuleName_ = input.readBytes();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Attaching this partly built message lets Builder.mergeFrom recover the fields read
        // before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O errors are rewrapped, so the parser surfaces only
        // InvalidProtocolBufferException, still carrying the partial message.
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure, so even a partial message exposes an unmodifiable module
        // list.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          module_ = java.util.Collections.unmodifiableList(module_);
        }
        // The unknown fields are frozen last, after every tag has been consumed or the parse has
        // failed.
        this.unknownFields = unknownFields.build();
        // The base call that finalizes extension state; this message declares no extensions of its
        // own.
        makeExtensionsImmutable();
      }
    }
    /**
     * Reads a static assigned by the outer static initializer's assigner, so it is valid only
     * after Script has finished class initialization.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return branovia.script.Script.internal_static_branovia_script_Program_descriptor;
    }
    
    /**
     * Binds reflective field access to this class and its Builder on first use, using the property
     * names listed for Program in the outer static initializer ("Module", "MainModuleName").
     */
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return branovia.script.Script.internal_static_branovia_script_Program_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              branovia.script.Script.Program.class, branovia.script.Script.Program.Builder.class);
    }
    
    /**
     * Each parse constructs a new Program through the stream constructor. The inherited parseFrom
     * methods of AbstractParser also reject results that fail isInitialized, while
     * parsePartialFrom does not check.
     */
    public static com.google.protobuf.Parser<Program> PARSER =
        new com.google.protobuf.AbstractParser<Program>() {
      // Returns the message even when required fields in nested modules are missing; callers that
      // need complete data must check isInitialized.
      public Program parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new Program(input, extensionRegistry);
      }
    };
    
    /**
     * Lets generic protobuf code obtain this type's parser from any instance.
     */
    @Override
    public com.google.protobuf.Parser<Program> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence bits for the message: only 0x1 is used, and it marks mainModuleName as set. The
     * module list has no presence bit; emptiness stands in for absence.
     */
    private int bitField0_;
    // repeated .branovia.script.Module module = 1;
    public static final int MODULE_FIELD_NUMBER = 1;
    /**
     * Holds the shared empty list, an unmodifiable wrapper made during parsing or buildPartial, or
     * a list adopted from another message by Builder.mergeFrom.
     */
    private java.util.List<branovia.script.Script.Module> module_;
    /**
     * Hands out the internal list itself, without a copy; attempts to modify a wrapped list throw
     * UnsupportedOperationException.
     */
    public java.util.List<branovia.script.Script.Module> getModuleList() {
      return module_;
    }
    /**
     * Returns the same list object as getModuleList, typed as the read view for generic code.
     */
    public java.util.List<? extends branovia.script.Script.ModuleOrBuilder> 
        getModuleOrBuilderList() {
      return module_;
    }
    /**
     * Zero for a message parsed with no field-1 entries, because initFields installed the empty
     * list.
     */
    public int getModuleCount() {
      return module_.size();
    }
    /**
     * Bounds are those of the backing list; out-of-range indexes throw IndexOutOfBoundsException.
     */
    public branovia.script.Script.Module getModule(int index) {
      return module_.get(index);
    }
    public branovia.script.Script.ModuleOrBuilder getModuleOrBuilder(
        int index) {
      return module_.get(index);
    }
    
    // optional string mainModuleName = 2;
    public static final int MAINMODULENAME_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString; the getters below convert lazily in either direction
     * and cache the result in this field.
     */
    private Object mainModuleName_;
    /**
     * True after a parse that saw tag 18 or a build from a builder whose name was set, even if the
     * value is the empty string.
     */
    public boolean hasMainModuleName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * When the field holds bytes, they are decoded as UTF-8 and the String is cached only if the
     * bytes are valid UTF-8. With invalid input, say the single byte 0xFF, the decoded text
     * contains a replacement character, and the original byte stays stored, so
     * getMainModuleNameBytes still returns that one byte.
     */
    public String getMainModuleName() {
      // Reads the field once into a local, so the type check and the cast act on the same object.
      Object ref = mainModuleName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        // The decode happens before the validity test, so the caller gets a String even for
        // invalid bytes.
        String s = bs.toStringUtf8();
        // Caching only valid text keeps a later encode from silently changing the stored bytes.
        if (bs.isValidUtf8()) {
          mainModuleName_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a cached String to UTF-8 once and stores the ByteString, so repeated calls from
     * writeTo and getSerializedSize reuse the same bytes.
     */
    public com.google.protobuf.ByteString
        getMainModuleNameBytes() {
      Object ref = mainModuleName_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        // Replacing the String with bytes is harmless because getMainModuleName decodes them again
        // on demand.
        mainModuleName_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Field defaults used by the stream constructor and the default instance: no modules, and an
     * empty name with no presence bit set.
     */
    private void initFields() {
      module_ = java.util.Collections.emptyList();
      mainModuleName_ = "";
    }
    /**
     * Cache for isInitialized: -1 means not computed, 0 means false, 1 means true; caching is
     * valid because the message never changes after construction.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Program has no required fields of its own, so it is complete exactly when each Module is
     * complete. An empty module list therefore yields true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      // A cached answer from an earlier call returns here without walking the modules again.
      if (isInitialized != -1) return isInitialized == 1;
      
      // Stops at the first incomplete module and caches false; a Module is complete only when its
      // name, its cdef and the cdef's required fields are all present.
      for (int i = 0; i < getModuleCount(); i++) {
        if (!getModule(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      // Reached only after every module passed, or when there are none.
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes fields in field-number order, then the unknown fields, so a parsed message re-encodes
     * with any unknown data kept.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Computes and memoizes the sizes first, so nested messages already know their lengths when
      // writeMessage emits the length prefixes.
      getSerializedSize();
      // Each Module is written as its own field-1 record, one tag per element.
      for (int i = 0; i < module_.size(); i++) {
        output.writeMessage(1, module_.get(i));
      }
      // The presence bit decides output, not the value, so an explicitly set empty name is still
      // written as a zero-length field 2.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(2, getMainModuleNameBytes());
      }
      // Unknown fields go last, after all known fields.
      getUnknownFields().writeTo(output);
    }
    
    /**
     * Memoized byte count; -1 means not yet computed.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums the tag, length prefix and payload of each present field. Example: one Module whose
     * encoding is 5 bytes plus mainModuleName "m" gives (1 + 1 + 5) + (1 + 1 + 1) = 10 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // Reuses the cached size; this is what makes the early call in writeTo cheap.
      if (size != -1) return size;
    
      size = 0;
      // Each element is sized with its own tag and length prefix, matching the per-element writes
      // in writeTo.
      for (int i = 0; i < module_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, module_.get(i));
      }
      // Mirrors the presence test in writeTo, so the computed size and the written bytes agree.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getMainModuleNameBytes());
      }
      // Unknown fields count toward the total, since writeTo emits them too.
      size += getUnknownFields().getSerializedSize();
      // Caching is valid because every input to the sum is immutable.
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * A fixed serialization id; actual Java serialization is routed through writeReplace below.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Defers to the base message class, which decides what object stands in for this message
     * during Java serialization.
     */
    @Override
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Parses a complete Program from a ByteString; it throws InvalidProtocolBufferException on
     * malformed data or when a nested Module lacks required fields.
     */
    public static branovia.script.Script.Program parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.Program parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Same as the ByteString overload, but reads from a byte array.
     */
    public static branovia.script.Script.Program parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.Program parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Consumes the stream to its end as one message; wrapped I/O failures surface as IOException.
     */
    public static branovia.script.Script.Program parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.Program parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream; it returns null if the stream is already at its end.
     */
    public static branovia.script.Script.Program parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static branovia.script.Script.Program parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    /**
     * Reads from a caller-managed CodedInputStream, which allows custom size or recursion limits.
     */
    public static branovia.script.Script.Program parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.Program parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Starts an empty builder with no modules and no name.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype's fields into a fresh builder through mergeFrom, so the builder starts
     * from that content.
     */
    public static Builder newBuilder(branovia.script.Script.Program prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Editing the returned builder never changes this message; lists are shared until the builder
     * first modifies them.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Used when this message is edited as a child of another builder, so that edits here notify
     * the parent through onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of Program. The module list lives either in the plain module_ list or,
     * once a nested builder is requested, in moduleBuilder_, and every list method checks which
     * one is active. The presence-bit layout here differs from the message: 0x1 marks module_ as a
     * private mutable copy, and 0x2 marks mainModuleName as set.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements branovia.script.Script.ProgramOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return branovia.script.Script.internal_static_branovia_script_Program_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return branovia.script.Script.internal_static_branovia_script_Program_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                branovia.script.Script.Program.class, branovia.script.Script.Program.Builder.class);
      }
      
      // Construct using branovia.script.Script.Program.newBuilder()
      private Builder() {
        // May create the repeated field builder eagerly; otherwise it is created only when a
        // nested builder is first requested.
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * alwaysUseFieldBuilders is a library-wide switch; when it is on, the module list starts in
       * field-builder mode rather than as a plain list.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getModuleFieldBuilder();
        }
      }
      /**
       * Private factory used by newBuilder and clone.
       */
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets every field to its default and drops both presence bits. When the field builder
       * exists it is cleared in place rather than discarded, so it stays the active storage.
       */
      public Builder clear() {
        super.clear();
        // In plain-list mode, dropping bit 0x1 makes the shared empty list read-only again, so the
        // next add makes a fresh copy.
        if (moduleBuilder_ == null) {
          module_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          moduleBuilder_.clear();
        }
        // The name goes back to "" and bit 0x2 is dropped, so hasMainModuleName reports false.
        mainModuleName_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      /**
       * Builds a partial snapshot and merges it into a new builder; the two builders then share
       * the list until either modifies it.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return branovia.script.Script.internal_static_branovia_script_Program_descriptor;
      }
      
      public branovia.script.Script.Program getDefaultInstanceForType() {
        return branovia.script.Script.Program.getDefaultInstance();
      }
      
      /**
       * Fails with UninitializedMessageException when any Module lacks its name or cdef, or any
       * nested required field is missing.
       */
      public branovia.script.Script.Program build() {
        branovia.script.Script.Program result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies this builder's state into a new Program without checking required fields, and
       * remaps the presence bits. Example: builder bits 0x3 (private list, name set) give message
       * bits 0x1, and afterwards the builder's bits are 0x2, because the list now belongs to the
       * result.
       */
      public branovia.script.Script.Program buildPartial() {
        branovia.script.Script.Program result = new branovia.script.Script.Program(this);
        // Snapshot of the bits before the list flag is cleared below; only its name bit is read
        // afterwards.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // In plain-list mode the list is handed over directly; otherwise the field builder
        // assembles the built elements.
        if (moduleBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // Wrapping the list and clearing bit 0x1 forces a copy on the builder's next
            // modification, so the returned message stays immutable.
            module_ = java.util.Collections.unmodifiableList(module_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.module_ = module_;
        } else {
          result.module_ = moduleBuilder_.build();
        }
        // Builder bit 0x2 (name set) becomes message bit 0x1.
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000001;
        }
        // Passed as stored, String or ByteString; the message's getters handle either form.
        result.mainModuleName_ = mainModuleName_;
        result.bitField0_ = to_bitField0_;
        // Tells the base builder that a message was produced, which affects how later changes are
        // reported to a parent builder.
        onBuilt();
        return result;
      }
      
      /**
       * Takes the typed path when the argument is a Program, and otherwise falls back to the base
       * class's descriptor-driven merge.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof branovia.script.Script.Program) {
          return mergeFrom((branovia.script.Script.Program)other);
        } else {
          // The reflective merge needs the argument's descriptor to be compatible with this
          // message type.
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Appends the other message's modules after this builder's modules and overwrites the name
       * only when the other has one. Merging the default instance returns immediately, by an
       * identity check.
       */
      public Builder mergeFrom(branovia.script.Script.Program other) {
        if (other == branovia.script.Script.Program.getDefaultInstance()) return this;
        // The list merge depends on which storage is active: a plain list or the field builder.
        if (moduleBuilder_ == null) {
          if (!other.module_.isEmpty()) {
            // When this builder has no modules, it adopts the other message's unmodifiable list by
            // reference and clears the private-copy bit, so a later add copies it first.
            if (module_.isEmpty()) {
              module_ = other.module_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              // Otherwise the list is made private first, so the other message's list is never
              // modified in place.
              ensureModuleIsMutable();
              module_.addAll(other.module_);
            }
            onChanged();
          }
        } else {
          // When the other message has no modules, nothing changes in field-builder mode.
          if (!other.module_.isEmpty()) {
            // An empty field builder is discarded in favour of the adopted list, which avoids
            // wrapping each element in a nested builder.
            if (moduleBuilder_.isEmpty()) {
              // dispose detaches the old field builder from this builder's change notifications
              // before it is dropped.
              moduleBuilder_.dispose();
              moduleBuilder_ = null;
              module_ = other.module_;
              bitField0_ = (bitField0_ & ~0x00000001);
              // Field-builder mode comes back only under the library-wide switch; otherwise the
              // builder stays in plain-list mode.
              moduleBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getModuleFieldBuilder() : null;
            } else {
              // A non-empty field builder appends the other message's modules as new elements.
              moduleBuilder_.addAllMessages(other.module_);
            }
          }
        }
        // A name set to "" in the other message still overwrites this one, because the test reads
        // the presence bit and not the value.
        if (other.hasMainModuleName()) {
          bitField0_ |= 0x00000002;
          mainModuleName_ = other.mainModuleName_;
          onChanged();
        }
        // Unknown fields are merged as well, so data with unrecognised tags survives the merge.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Not memoized, because the builder's contents can change between calls; returns true for an
       * empty module list.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getModuleCount(); i++) {
          if (!getModule(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Parses a message and merges it in. On a parse error, the finally block still merges
       * whatever was read before the error, and then the exception propagates, so the builder
       * keeps those partial fields.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        branovia.script.Script.Program parsedMessage = null;
        try {
          // parsePartialFrom skips the required-field check, so gaps are caught later only by
          // build.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // The partial message attached by the stream constructor is recovered here for the merge
          // in the finally block.
          parsedMessage = (branovia.script.Script.Program) e.getUnfinishedMessage();
          throw e;
        } finally {
          // parsedMessage stays null only if no partial message could be recovered; nothing is
          // merged then.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * 0x1 marks module_ as a private ArrayList that may be mutated; 0x2 marks mainModuleName as
       * set.
       */
      private int bitField0_;
      
      // repeated .branovia.script.Module module = 1;
      private java.util.List<branovia.script.Script.Module> module_ =
        java.util.Collections.emptyList();
      /**
       * Copy on write: a list that is shared or immutable is copied into a new ArrayList before
       * the first mutation, and the flag ensures the copy happens only once.
       */
      private void ensureModuleIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          module_ = new java.util.ArrayList<branovia.script.Script.Module>(module_);
          bitField0_ |= 0x00000001;
         }
      }
      
      /**
       * Once created, this holds the modules and module_ is set to null; each list accessor checks
       * this field first to decide where the data lives.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.Module, branovia.script.Script.Module.Builder, branovia.script.Script.ModuleOrBuilder> moduleBuilder_;
      
      /**
       * In plain-list mode this returns a read-only view, not a copy, so it reflects later edits
       * to this builder.
       */
      public java.util.List<branovia.script.Script.Module> getModuleList() {
        if (moduleBuilder_ == null) {
          return java.util.Collections.unmodifiableList(module_);
        } else {
          return moduleBuilder_.getMessageList();
        }
      }
      /**
       * The count comes from whichever storage is active.
       */
      public int getModuleCount() {
        if (moduleBuilder_ == null) {
          return module_.size();
        } else {
          return moduleBuilder_.getCount();
        }
      }
      /**
       * In field-builder mode this builds the element at index from its nested builder, if one
       * exists.
       */
      public branovia.script.Script.Module getModule(int index) {
        if (moduleBuilder_ == null) {
          return module_.get(index);
        } else {
          return moduleBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces the element at index, which must already exist; in plain-list mode a null value
       * is rejected before the list is touched.
       */
      public Builder setModule(
          int index, branovia.script.Script.Module value) {
        if (moduleBuilder_ == null) {
          // The null check here comes before ensureModuleIsMutable, so a rejected call leaves the
          // list uncopied.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureModuleIsMutable();
          module_.set(index, value);
          onChanged();
        } else {
          moduleBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * builderForValue.build() runs immediately, so later edits to that builder do not reach this
       * list; it throws if the nested Module is missing required fields.
       */
      public Builder setModule(
          int index, branovia.script.Script.Module.Builder builderForValue) {
        if (moduleBuilder_ == null) {
          ensureModuleIsMutable();
          module_.set(index, builderForValue.build());
          onChanged();
        } else {
          moduleBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends one module; in plain-list mode a null value throws NullPointerException before any
       * change.
       */
      public Builder addModule(branovia.script.Script.Module value) {
        if (moduleBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureModuleIsMutable();
          module_.add(value);
          onChanged();
        } else {
          moduleBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index and shifts later elements right; an index of getModuleCount() appends at
       * the end.
       */
      public Builder addModule(
          int index, branovia.script.Script.Module value) {
        if (moduleBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureModuleIsMutable();
          module_.add(index, value);
          onChanged();
        } else {
          moduleBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds the given builder now; it fails if that Module's name or cdef is missing.
       */
      public Builder addModule(
          branovia.script.Script.Module.Builder builderForValue) {
        if (moduleBuilder_ == null) {
          ensureModuleIsMutable();
          module_.add(builderForValue.build());
          onChanged();
        } else {
          moduleBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addModule(
          int index, branovia.script.Script.Module.Builder builderForValue) {
        if (moduleBuilder_ == null) {
          ensureModuleIsMutable();
          module_.add(index, builderForValue.build());
          onChanged();
        } else {
          moduleBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Copies every element from values into the private list through the base builder's helper,
       * then reports the change once.
       */
      public Builder addAllModule(
          Iterable<? extends branovia.script.Script.Module> values) {
        if (moduleBuilder_ == null) {
          ensureModuleIsMutable();
          super.addAll(values, module_);
          onChanged();
        } else {
          moduleBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Returns to the shared empty list and clears the private-copy bit, so the next add makes a
       * fresh copy.
       */
      public Builder clearModule() {
        if (moduleBuilder_ == null) {
          module_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          moduleBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes one element and shifts later ones left; an out-of-range index throws
       * IndexOutOfBoundsException.
       */
      public Builder removeModule(int index) {
        if (moduleBuilder_ == null) {
          ensureModuleIsMutable();
          module_.remove(index);
          onChanged();
        } else {
          moduleBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches this builder into field-builder mode for good; edits to the returned nested
       * builder then appear in buildPartial output.
       */
      public branovia.script.Script.Module.Builder getModuleBuilder(
          int index) {
        return getModuleFieldBuilder().getBuilder(index);
      }
      /**
       * Reads without forcing field-builder mode; a nested builder is returned only if one already
       * exists.
       */
      public branovia.script.Script.ModuleOrBuilder getModuleOrBuilder(
          int index) {
        if (moduleBuilder_ == null) {
          return module_.get(index);  } else {
          return moduleBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * The null test here is reversed relative to the other accessors, with the same meaning: a
       * field builder, if present, supplies the list.
       */
      public java.util.List<? extends branovia.script.Script.ModuleOrBuilder> 
           getModuleOrBuilderList() {
        if (moduleBuilder_ != null) {
          return moduleBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(module_);
        }
      }
      /**
       * Appends a new element that starts as the default Module. It is incomplete until its name
       * and cdef are set, so build on this builder fails until then.
       */
      public branovia.script.Script.Module.Builder addModuleBuilder() {
        return getModuleFieldBuilder().addBuilder(
            branovia.script.Script.Module.getDefaultInstance());
      }
      public branovia.script.Script.Module.Builder addModuleBuilder(
          int index) {
        return getModuleFieldBuilder().addBuilder(
            index, branovia.script.Script.Module.getDefaultInstance());
      }
      /**
       * Creates builders for every element, so each one can be edited in place.
       */
      public java.util.List<branovia.script.Script.Module.Builder> 
           getModuleBuilderList() {
        return getModuleFieldBuilder().getBuilderList();
      }
      /**
       * Lazily moves storage from module_ into a RepeatedFieldBuilder and hands over the current
       * list together with its private-copy flag.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.Module, branovia.script.Script.Module.Builder, branovia.script.Script.ModuleOrBuilder> 
          getModuleFieldBuilder() {
        if (moduleBuilder_ == null) {
          // The mutable flag tells the field builder whether it may change the list directly or
          // must copy it first; isClean affects how changes are reported to the parent.
          moduleBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              branovia.script.Script.Module, branovia.script.Script.Module.Builder, branovia.script.Script.ModuleOrBuilder>(
                  module_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          // Clearing module_ leaves the field builder as the only storage; the plain-list branches
          // never run again for this builder.
          module_ = null;
        }
        return moduleBuilder_;
      }
      
      // optional string mainModuleName = 2;
      private Object mainModuleName_ = "";
      /**
       * Builder bit 0x2, unlike bit 0x1 in the message.
       */
      public boolean hasMainModuleName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * In the builder, decoded text is cached regardless of UTF-8 validity, so after this call
       * the stored bytes are replaced by their decoded and re-encodable form.
       */
      public String getMainModuleName() {
        Object ref = mainModuleName_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          mainModuleName_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Caches the UTF-8 bytes in place of the String, as in the message.
       */
      public com.google.protobuf.ByteString
          getMainModuleNameBytes() {
        Object ref = mainModuleName_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8((String) ref);
          mainModuleName_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * Rejects null, then stores the String and marks the field present.
       */
      public Builder setMainModuleName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        mainModuleName_ = value;
        onChanged();
        return this;
      }
      /**
       * Drops the presence bit and restores the default instance's value, which is the empty
       * string.
       */
      public Builder clearMainModuleName() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Reads the default from the default instance rather than a literal, so both stay the
        // same.
        mainModuleName_ = getDefaultInstance().getMainModuleName();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes as given, without a UTF-8 check; they are decoded only when
       * getMainModuleName is called.
       */
      public Builder setMainModuleNameBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        mainModuleName_ = value;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:branovia.script.Program)
    }
    
    static {
      // Creates the shared empty Program through the no-init constructor and then fills its
      // defaults; this runs once, when the class initializes.
      defaultInstance = new Program(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:branovia.script.Program)
  }
  
  /**
   * Read view shared by Module and Module.Builder.
   */
  public interface ModuleOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // required string name = 1;
    boolean hasName();
    /**
     * Returns "" when unset; hasName tells the two apart.
     */
    String getName();
    com.google.protobuf.ByteString
        getNameBytes();
    
    // required .branovia.script.CodeDefinition cdef = 2;
    boolean hasCdef();
    /**
     * Never null on a built message: it returns the CodeDefinition default instance when cdef is
     * absent.
     */
    branovia.script.Script.CodeDefinition getCdef();
    /**
     * Gives read access to the cdef without forcing a nested builder to be created.
     */
    branovia.script.Script.CodeDefinitionOrBuilder getCdefOrBuilder();
  }
  /**
   * Immutable pair of a name and one CodeDefinition. Both fields are required, so build and the
   * checked parsers reject a Module that lacks either, or whose CodeDefinition is incomplete.
   */
  public static final class Module extends
      com.google.protobuf.GeneratedMessage
      implements ModuleOrBuilder {
    // Use Module.newBuilder() to construct.
    private Module(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private Module(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * Shared empty Module; mergeFrom skips merging it, by identity.
     */
    private static final Module defaultInstance;
    public static Module getDefaultInstance() {
      return defaultInstance;
    }
    
    public Module getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Unknown tags kept for re-encoding, as in Program.
     */
    private final com.google.protobuf.UnknownFieldSet unknownFields;
    @Override
    public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one Module; there are no repeated fields, so the local mutable flags stay zero.
     */
    private Module(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Defaults first: empty name and the default CodeDefinition.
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
            // Tag 10 is field 1, length-delimited; the name is stored as raw bytes and decoded
            // lazily.
            case 10: {
              bitField0_ |= 0x00000001;
              name_ = input.readBytes();
              break;
            }
            // Tag 18 is field 2. A second occurrence is merged into the first rather than
            // replacing it. Example: if the first record sets only co_name and the second sets
            // only co_code, the result has both fields.
            case 18: {
              branovia.script.Script.CodeDefinition.Builder subBuilder = null;
              // bitField0_ bit 0x2 shows that an earlier cdef was read and needs merging.
              if (((bitField0_ & 0x00000002) == 0x00000002)) {
                subBuilder = cdef_.toBuilder();
              }
              // The new record is parsed on its own first, then merged over the earlier one if it
              // exists.
              cdef_ = input.readMessage(branovia.script.Script.CodeDefinition.PARSER, extensionRegistry);
              if (subBuilder != null) {
                // Fields present in the new record overwrite the earlier values, and its repeated
                // fields are appended.
                subBuilder.mergeFrom(cdef_);
                cdef_ = subBuilder.buildPartial();
              }
              // Set after the read, so a failed read of the first cdef leaves the bit clear.
              bitField0_ |= 0x00000002;
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partial Module travels with the exception so the builder can recover it.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // No lists to freeze here; only the unknown fields are finished.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Valid only after the outer static initializer has run.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return branovia.script.Script.internal_static_branovia_script_Module_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return branovia.script.Script.internal_static_branovia_script_Module_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              branovia.script.Script.Module.class, branovia.script.Script.Module.Builder.class);
    }
    
    public static com.google.protobuf.Parser<Module> PARSER =
        new com.google.protobuf.AbstractParser<Module>() {
      public Module parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new Module(input, extensionRegistry);
      }
    };
    
    @Override
    public com.google.protobuf.Parser<Module> getParserForType() {
      return PARSER;
    }
    
    private int bitField0_;
    // required string name = 1;
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds a String or a ByteString; the getters convert and cache, as for Program's name.
     */
    private Object name_;
    /**
     * Bit 0x1 is set by tag 10 during parsing or by a builder whose name was set.
     */
    public boolean hasName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Invalid UTF-8 bytes are decoded but not cached, so getNameBytes still returns the original
     * bytes.
     */
    public String getName() {
      Object ref = name_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          name_ = s;
        }
        return s;
      }
    }
    public com.google.protobuf.ByteString
        getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        name_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // required .branovia.script.CodeDefinition cdef = 2;
    public static final int CDEF_FIELD_NUMBER = 2;
    /**
     * Set to the default instance by initFields, so it is not null in a constructed message even
     * when hasCdef is false.
     */
    private branovia.script.Script.CodeDefinition cdef_;
    public boolean hasCdef() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Returns the default CodeDefinition when absent, so callers check hasCdef before using its
     * contents.
     */
    public branovia.script.Script.CodeDefinition getCdef() {
      return cdef_;
    }
    public branovia.script.Script.CodeDefinitionOrBuilder getCdefOrBuilder() {
      return cdef_;
    }
    
    /**
     * Defaults for parsing and for the default instance.
     */
    private void initFields() {
      name_ = "";
      cdef_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
    }
    /**
     * -1 means not computed; the cached 0 or 1 stays valid because the message is immutable.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Checks the required fields in order: name, then cdef presence, then cdef's own required
     * fields; the first failure caches false.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      // A name set to "" counts as present; only the bit is tested.
      if (!hasName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCdef()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getCdef().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes name, then cdef, then unknown fields; a field is skipped when its presence bit is
     * clear.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Primes the memoized sizes of this message and its cdef before writing.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeMessage(2, cdef_);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: a name "ab" gives 1 tag byte, 1 length byte and 2 data bytes, 4 in all, before the
     * cdef is added.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, cdef_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Same Java-serialization setup as Program.
     */
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Parses and rejects the result when name or cdef is missing, or the cdef lacks required
     * fields.
     */
    public static branovia.script.Script.Module parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.Module parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.Module parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.Module parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.Module parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.Module parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Length-prefixed read; returns null if the stream is already at its end.
     */
    public static branovia.script.Script.Module parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static branovia.script.Script.Module parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static branovia.script.Script.Module parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.Module parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Fresh builder with no name and the default cdef, with neither marked present.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(branovia.script.Script.Module prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of Module. The cdef lives either in cdef_ or, once getCdefBuilder or the
     * library-wide switch has created it, in cdefBuilder_. Bits: 0x1 name set, 0x2 cdef set, the
     * same layout as the message.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements branovia.script.Script.ModuleOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return branovia.script.Script.internal_static_branovia_script_Module_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return branovia.script.Script.internal_static_branovia_script_Module_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                branovia.script.Script.Module.class, branovia.script.Script.Module.Builder.class);
      }
      
      // Construct using branovia.script.Script.Module.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Under the library-wide switch, the cdef starts in nested-builder mode.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getCdefFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Clears both fields and both bits; an existing nested cdef builder is cleared in place and
       * stays the active storage.
       */
      public Builder clear() {
        super.clear();
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        // In plain mode the cdef falls back to the shared default instance.
        if (cdefBuilder_ == null) {
          cdef_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
        } else {
          cdefBuilder_.clear();
        }
        // The cdef bit is dropped in both branches, so hasCdef is false afterwards.
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      /**
       * Snapshot and merge; the nested cdef is shared by reference until it is changed.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return branovia.script.Script.internal_static_branovia_script_Module_descriptor;
      }
      
      public branovia.script.Script.Module getDefaultInstanceForType() {
        return branovia.script.Script.Module.getDefaultInstance();
      }
      
      /**
       * Throws when name or cdef is missing, or the cdef is incomplete.
       */
      public branovia.script.Script.Module build() {
        branovia.script.Script.Module result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies name and cdef into a new Module without checking required fields; the bits map one
       * to one, 0x1 to 0x1 and 0x2 to 0x2.
       */
      public branovia.script.Script.Module buildPartial() {
        branovia.script.Script.Module result = new branovia.script.Script.Module(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // The name bit carries over unchanged.
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.name_ = name_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        // With a nested builder active, its current content is built into the result.
        if (cdefBuilder_ == null) {
          result.cdef_ = cdef_;
        } else {
          result.cdef_ = cdefBuilder_.build();
        }
        // The result's presence bits hold only what was set here; nothing else carries over.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      /**
       * Typed merge when possible, reflective merge otherwise.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof branovia.script.Script.Module) {
          return mergeFrom((branovia.script.Script.Module)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * The name is overwritten when the other message has one; the cdef is merged field by field
       * through mergeCdef, not replaced.
       */
      public Builder mergeFrom(branovia.script.Script.Module other) {
        if (other == branovia.script.Script.Module.getDefaultInstance()) return this;
        // Copies the other message's stored object directly, String or bytes, without converting
        // it.
        if (other.hasName()) {
          bitField0_ |= 0x00000001;
          name_ = other.name_;
          onChanged();
        }
        // Merging keeps this builder's cdef fields that the other message lacks.
        if (other.hasCdef()) {
          mergeCdef(other.getCdef());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Recomputed on each call, since the builder can change; the checks match the message's.
       */
      public final boolean isInitialized() {
        if (!hasName()) {
          
          return false;
        }
        if (!hasCdef()) {
          
          return false;
        }
        if (!getCdef().isInitialized()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Merges a parsed Module; on error, the fields read before the error are merged before the
       * exception propagates.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        branovia.script.Script.Module parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (branovia.script.Script.Module) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * 0x1 name set, 0x2 cdef set.
       */
      private int bitField0_;
      
      // required string name = 1;
      private Object name_ = "";
      /**
       * Tests only the bit; a name set to "" still counts as present.
       */
      public boolean hasName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes stored bytes and caches the String even if the bytes were invalid UTF-8.
       */
      public String getName() {
        Object ref = name_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public com.google.protobuf.ByteString
          getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8((String) ref);
          name_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * Null is rejected; any other String, including "", marks the name present.
       */
      public Builder setName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        name_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" from the default instance and clears the bit.
       */
      public Builder clearName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        name_ = getDefaultInstance().getName();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes unchecked; invalid UTF-8 shows up only as replacement characters when
       * decoded.
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        name_ = value;
        onChanged();
        return this;
      }
      
      // required .branovia.script.CodeDefinition cdef = 2;
      private branovia.script.Script.CodeDefinition cdef_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
      /**
       * Once created, it owns the cdef and cdef_ is set to null; every cdef accessor checks this
       * field first.
       */
      private com.google.protobuf.SingleFieldBuilder<
          branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder> cdefBuilder_;
      public boolean hasCdef() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Returns the default CodeDefinition when nothing was set, in plain mode.
       */
      public branovia.script.Script.CodeDefinition getCdef() {
        if (cdefBuilder_ == null) {
          return cdef_;
        } else {
          return cdefBuilder_.getMessage();
        }
      }
      /**
       * Replaces the cdef wholesale and marks it present; in plain mode a null value is rejected
       * first.
       */
      public Builder setCdef(branovia.script.Script.CodeDefinition value) {
        if (cdefBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          cdef_ = value;
          onChanged();
        } else {
          cdefBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Builds the given builder now; it throws if that CodeDefinition lacks required fields.
       */
      public Builder setCdef(
          branovia.script.Script.CodeDefinition.Builder builderForValue) {
        if (cdefBuilder_ == null) {
          cdef_ = builderForValue.build();
          onChanged();
        } else {
          cdefBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Merges value into any existing cdef. When none is set, or only the default instance is
       * stored, value is adopted by reference instead of being copied.
       */
      public Builder mergeCdef(branovia.script.Script.CodeDefinition value) {
        if (cdefBuilder_ == null) {
          // The identity test against the default instance avoids building a merge copy of an
          // empty message.
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
              cdef_ != branovia.script.Script.CodeDefinition.getDefaultInstance()) {
            // A new builder from the existing cdef takes value's fields on top, and buildPartial
            // skips the required check so merging partial data still works.
            cdef_ =
              branovia.script.Script.CodeDefinition.newBuilder(cdef_).mergeFrom(value).buildPartial();
          } else {
            // Adopting by reference is enough because messages are immutable.
            cdef_ = value;
          }
          onChanged();
        } else {
          // In nested-builder mode, the merge happens inside the field builder.
          cdefBuilder_.mergeFrom(value);
        }
        // The cdef counts as present after any merge, even when value was the empty default.
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Back to the default instance, and the bit is dropped so hasCdef is false.
       */
      public Builder clearCdef() {
        if (cdefBuilder_ == null) {
          cdef_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
          onChanged();
        } else {
          cdefBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      /**
       * Marks the cdef present before returning a nested builder, so the field counts as set even
       * if the caller edits nothing; build then requires the cdef's own required fields.
       */
      public branovia.script.Script.CodeDefinition.Builder getCdefBuilder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getCdefFieldBuilder().getBuilder();
      }
      /**
       * Returns the live nested builder when one exists, otherwise the stored message.
       */
      public branovia.script.Script.CodeDefinitionOrBuilder getCdefOrBuilder() {
        if (cdefBuilder_ != null) {
          return cdefBuilder_.getMessageOrBuilder();
        } else {
          return cdef_;
        }
      }
      /**
       * Lazily moves the cdef into a SingleFieldBuilder seeded with the current value; change
       * notifications then flow to this builder.
       */
      private com.google.protobuf.SingleFieldBuilder<
          branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder> 
          getCdefFieldBuilder() {
        if (cdefBuilder_ == null) {
          cdefBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder>(
                  cdef_,
                  getParentForChildren(),
                  isClean());
          // Clearing cdef_ leaves the field builder as the only holder of the value.
          cdef_ = null;
        }
        return cdefBuilder_;
      }
      
      // @@protoc_insertion_point(builder_scope:branovia.script.Module)
    }
    
    static {
      // Creates the shared empty Module once, when the class initializes.
      defaultInstance = new Module(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:branovia.script.Module)
  }
  
  /**
   * Read view shared by CodeDefinition and its Builder. Scalar fields have has-methods; repeated
   * fields have only list, count and index accessors.
   */
  public interface CodeDefinitionOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // required bytes co_name = 1;
    boolean hasCoName();
    /**
     * Raw bytes with no charset applied; they come back exactly as they were read or set.
     */
    com.google.protobuf.ByteString getCoName();
    
    // required uint32 co_argcount = 2;
    boolean hasCoArgcount();
    /**
     * Carried on the wire as an unsigned 32-bit varint but exposed as a Java int, so values of
     * 2^31 or more read as negative.
     */
    int getCoArgcount();
    
    // required uint32 co_nlocals = 3;
    boolean hasCoNlocals();
    int getCoNlocals();
    
    // repeated bytes co_varnames = 4;
    java.util.List<com.google.protobuf.ByteString> getCoVarnamesList();
    int getCoVarnamesCount();
    com.google.protobuf.ByteString getCoVarnames(int index);
    
    // repeated bytes co_cellvars = 5;
    java.util.List<com.google.protobuf.ByteString> getCoCellvarsList();
    int getCoCellvarsCount();
    com.google.protobuf.ByteString getCoCellvars(int index);
    
    // repeated bytes co_freevars = 6;
    java.util.List<com.google.protobuf.ByteString> getCoFreevarsList();
    int getCoFreevarsCount();
    com.google.protobuf.ByteString getCoFreevars(int index);
    
    // required bytes co_code = 7;
    boolean hasCoCode();
    com.google.protobuf.ByteString getCoCode();
    
    // repeated .branovia.script.ConstValue co_consts = 8;
    java.util.List<branovia.script.Script.ConstValue> 
        getCoConstsList();
    branovia.script.Script.ConstValue getCoConsts(int index);
    int getCoConstsCount();
    java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
        getCoConstsOrBuilderList();
    branovia.script.Script.ConstValueOrBuilder getCoConstsOrBuilder(
        int index);
    
    // repeated bytes co_names = 9;
    java.util.List<com.google.protobuf.ByteString> getCoNamesList();
    int getCoNamesCount();
    com.google.protobuf.ByteString getCoNames(int index);
    
    // required bytes co_filename = 10;
    boolean hasCoFilename();
    com.google.protobuf.ByteString getCoFilename();
    
    // required uint32 co_firstlineno = 11;
    boolean hasCoFirstlineno();
    int getCoFirstlineno();
    
    // required bytes co_lnotab = 12;
    boolean hasCoLnotab();
    com.google.protobuf.ByteString getCoLnotab();
    
    // required uint32 co_stacksize = 13;
    boolean hasCoStacksize();
    int getCoStacksize();
    
    // required uint32 co_flags = 14;
    boolean hasCoFlags();
    int getCoFlags();
  }
  /**
   * Immutable unit of code with fourteen fields: nine required scalar or byte fields, five
   * repeated byte lists, and a repeated list of ConstValue. It is complete only when all nine
   * required fields are present and each constant is complete.
   */
  public static final class CodeDefinition extends
      com.google.protobuf.GeneratedMessage
      implements CodeDefinitionOrBuilder {
    // Use CodeDefinition.newBuilder() to construct.
    private CodeDefinition(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private CodeDefinition(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
    
    private static final CodeDefinition defaultInstance;
    public static CodeDefinition getDefaultInstance() {
      return defaultInstance;
    }
    
    public CodeDefinition getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final com.google.protobuf.UnknownFieldSet unknownFields;
    @Override
    public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one CodeDefinition. Scalar fields overwrite on repeat, and each repeated occurrence
     * appends one element.
     */
    private CodeDefinition(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      initFields();
      // Local list flags for this parse: 0x08 varnames, 0x10 cellvars, 0x20 freevars, 0x80 consts,
      // 0x100 names. Each flag marks a list freshly allocated here, which the finally block then
      // wraps.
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
            // Tag 10 is field 1 (co_name), length-delimited, and sets message bit 0x1.
            case 10: {
              bitField0_ |= 0x00000001;
              coName_ = input.readBytes();
              break;
            }
            // Tag 16 is field 2 with wire type 0 (2<<3 = 16), a varint, read as an unsigned 32-bit
            // value into an int.
            case 16: {
              bitField0_ |= 0x00000002;
              coArgcount_ = input.readUInt32();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              coNlocals_ = input.readUInt32();
              break;
            }
            // Tag 34 is field 4, length-delimited; each occurrence adds one name to co_varnames,
            // allocating the list on first use because the initial empty list is shared.
            case 34: {
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                coVarnames_ = new java.util.ArrayList<com.google.protobuf.ByteString>();
                mutable_bitField0_ |= 0x00000008;
              }
              coVarnames_.add(input.readBytes());
              break;
            }
            case 42: {
              if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
                coCellvars_ = new java.util.ArrayList<com.google.protobuf.ByteString>();
                mutable_bitField0_ |= 0x00000010;
              }
              coCellvars_.add(input.readBytes());
              break;
            }
            case 50: {
              if (!((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
                coFreevars_ = new java.util.ArrayList<com.google.protobuf.ByteString>();
                mutable_bitField0_ |= 0x00000020;
              }
              coFreevars_.add(input.readBytes());
              break;
            }
            // Tag 58 is field 7 (co_code). Its message bit is 0x8 even though it is field 7,
            // because the message bits count only the singular fields, in declaration order.
            case 58: {
              bitField0_ |= 0x00000008;
              coCode_ = input.readBytes();
              break;
            }
            // Tag 66 is field 8; each nested ConstValue is read with its own parser, which can
            // recurse into tuples and nested code.
            case 66: {
              if (!((mutable_bitField0_ & 0x00000080) == 0x00000080)) {
                coConsts_ = new java.util.ArrayList<branovia.script.Script.ConstValue>();
                mutable_bitField0_ |= 0x00000080;
              }
              coConsts_.add(input.readMessage(branovia.script.Script.ConstValue.PARSER, extensionRegistry));
              break;
            }
            case 74: {
              if (!((mutable_bitField0_ & 0x00000100) == 0x00000100)) {
                coNames_ = new java.util.ArrayList<com.google.protobuf.ByteString>();
                mutable_bitField0_ |= 0x00000100;
              }
              coNames_.add(input.readBytes());
              break;
            }
            case 82: {
              bitField0_ |= 0x00000010;
              coFilename_ = input.readBytes();
              break;
            }
            // Tag 88 is field 11 with wire type 0 (11<<3 = 88), the first line number, stored
            // under bit 0x20.
            case 88: {
              bitField0_ |= 0x00000020;
              coFirstlineno_ = input.readUInt32();
              break;
            }
            // Tag 98 is field 12, length-delimited (12<<3 | 2 = 98).
            case 98: {
              bitField0_ |= 0x00000040;
              coLnotab_ = input.readBytes();
              break;
            }
            case 104: {
              bitField0_ |= 0x00000080;
              coStacksize_ = input.readUInt32();
              break;
            }
            // Tag 112 is field 14 with wire type 0 (14<<3 = 112), sets bit 0x100, and is the last
            // known field.
            case 112: {
              bitField0_ |= 0x00000100;
              coFlags_ = input.readUInt32();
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
        // Only lists that were reallocated during this parse need wrapping; lists still shared
        // with initFields are already immutable.
        if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
          coVarnames_ = java.util.Collections.unmodifiableList(coVarnames_);
        }
        if (((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
          coCellvars_ = java.util.Collections.unmodifiableList(coCellvars_);
        }
        if (((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
          coFreevars_ = java.util.Collections.unmodifiableList(coFreevars_);
        }
        if (((mutable_bitField0_ & 0x00000080) == 0x00000080)) {
          coConsts_ = java.util.Collections.unmodifiableList(coConsts_);
        }
        if (((mutable_bitField0_ & 0x00000100) == 0x00000100)) {
          coNames_ = java.util.Collections.unmodifiableList(coNames_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return branovia.script.Script.internal_static_branovia_script_CodeDefinition_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return branovia.script.Script.internal_static_branovia_script_CodeDefinition_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              branovia.script.Script.CodeDefinition.class, branovia.script.Script.CodeDefinition.Builder.class);
    }
    
    public static com.google.protobuf.Parser<CodeDefinition> PARSER =
        new com.google.protobuf.AbstractParser<CodeDefinition>() {
      public CodeDefinition parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new CodeDefinition(input, extensionRegistry);
      }
    };
    
    @Override
    public com.google.protobuf.Parser<CodeDefinition> getParserForType() {
      return PARSER;
    }
    
    /**
     * Message presence bits: 0x1 name, 0x2 argcount, 0x4 nlocals, 0x8 code, 0x10 filename, 0x20
     * firstlineno, 0x40 lnotab, 0x80 stacksize, 0x100 flags. Repeated fields have no bit.
     */
    private int bitField0_;
    // required bytes co_name = 1;
    public static final int CO_NAME_FIELD_NUMBER = 1;
    /**
     * ByteString.EMPTY when unset; hasCoName tells the difference.
     */
    private com.google.protobuf.ByteString coName_;
    public boolean hasCoName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public com.google.protobuf.ByteString getCoName() {
      return coName_;
    }
    
    // required uint32 co_argcount = 2;
    public static final int CO_ARGCOUNT_FIELD_NUMBER = 2;
    /**
     * Zero when unset; only the presence bit separates an explicit 0 from a missing value.
     */
    private int coArgcount_;
    public boolean hasCoArgcount() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public int getCoArgcount() {
      return coArgcount_;
    }
    
    // required uint32 co_nlocals = 3;
    public static final int CO_NLOCALS_FIELD_NUMBER = 3;
    private int coNlocals_;
    public boolean hasCoNlocals() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getCoNlocals() {
      return coNlocals_;
    }
    
    // repeated bytes co_varnames = 4;
    public static final int CO_VARNAMES_FIELD_NUMBER = 4;
    /**
     * Shared empty list or an unmodifiable wrapper; the getters return it without copying.
     */
    private java.util.List<com.google.protobuf.ByteString> coVarnames_;
    public java.util.List<com.google.protobuf.ByteString>
        getCoVarnamesList() {
      return coVarnames_;
    }
    public int getCoVarnamesCount() {
      return coVarnames_.size();
    }
    public com.google.protobuf.ByteString getCoVarnames(int index) {
      return coVarnames_.get(index);
    }
    
    // repeated bytes co_cellvars = 5;
    public static final int CO_CELLVARS_FIELD_NUMBER = 5;
    private java.util.List<com.google.protobuf.ByteString> coCellvars_;
    public java.util.List<com.google.protobuf.ByteString>
        getCoCellvarsList() {
      return coCellvars_;
    }
    public int getCoCellvarsCount() {
      return coCellvars_.size();
    }
    public com.google.protobuf.ByteString getCoCellvars(int index) {
      return coCellvars_.get(index);
    }
    
    // repeated bytes co_freevars = 6;
    public static final int CO_FREEVARS_FIELD_NUMBER = 6;
    private java.util.List<com.google.protobuf.ByteString> coFreevars_;
    public java.util.List<com.google.protobuf.ByteString>
        getCoFreevarsList() {
      return coFreevars_;
    }
    public int getCoFreevarsCount() {
      return coFreevars_.size();
    }
    public com.google.protobuf.ByteString getCoFreevars(int index) {
      return coFreevars_.get(index);
    }
    
    // required bytes co_code = 7;
    public static final int CO_CODE_FIELD_NUMBER = 7;
    private com.google.protobuf.ByteString coCode_;
    public boolean hasCoCode() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public com.google.protobuf.ByteString getCoCode() {
      return coCode_;
    }
    
    // repeated .branovia.script.ConstValue co_consts = 8;
    public static final int CO_CONSTS_FIELD_NUMBER = 8;
    /**
     * Nested constants in wire order; the whole list is checked by isInitialized.
     */
    private java.util.List<branovia.script.Script.ConstValue> coConsts_;
    public java.util.List<branovia.script.Script.ConstValue> getCoConstsList() {
      return coConsts_;
    }
    public java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
        getCoConstsOrBuilderList() {
      return coConsts_;
    }
    public int getCoConstsCount() {
      return coConsts_.size();
    }
    public branovia.script.Script.ConstValue getCoConsts(int index) {
      return coConsts_.get(index);
    }
    public branovia.script.Script.ConstValueOrBuilder getCoConstsOrBuilder(
        int index) {
      return coConsts_.get(index);
    }
    
    // repeated bytes co_names = 9;
    public static final int CO_NAMES_FIELD_NUMBER = 9;
    private java.util.List<com.google.protobuf.ByteString> coNames_;
    public java.util.List<com.google.protobuf.ByteString>
        getCoNamesList() {
      return coNames_;
    }
    public int getCoNamesCount() {
      return coNames_.size();
    }
    public com.google.protobuf.ByteString getCoNames(int index) {
      return coNames_.get(index);
    }
    
    // required bytes co_filename = 10;
    public static final int CO_FILENAME_FIELD_NUMBER = 10;
    private com.google.protobuf.ByteString coFilename_;
    public boolean hasCoFilename() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public com.google.protobuf.ByteString getCoFilename() {
      return coFilename_;
    }
    
    // required uint32 co_firstlineno = 11;
    public static final int CO_FIRSTLINENO_FIELD_NUMBER = 11;
    private int coFirstlineno_;
    public boolean hasCoFirstlineno() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getCoFirstlineno() {
      return coFirstlineno_;
    }
    
    // required bytes co_lnotab = 12;
    public static final int CO_LNOTAB_FIELD_NUMBER = 12;
    private com.google.protobuf.ByteString coLnotab_;
    public boolean hasCoLnotab() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public com.google.protobuf.ByteString getCoLnotab() {
      return coLnotab_;
    }
    
    // required uint32 co_stacksize = 13;
    public static final int CO_STACKSIZE_FIELD_NUMBER = 13;
    private int coStacksize_;
    public boolean hasCoStacksize() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public int getCoStacksize() {
      return coStacksize_;
    }
    
    // required uint32 co_flags = 14;
    public static final int CO_FLAGS_FIELD_NUMBER = 14;
    private int coFlags_;
    public boolean hasCoFlags() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public int getCoFlags() {
      return coFlags_;
    }
    
    /**
     * Every scalar and byte field defaults to zero or EMPTY and every list to the shared empty
     * list, with no presence bits set.
     */
    private void initFields() {
      coName_ = com.google.protobuf.ByteString.EMPTY;
      coArgcount_ = 0;
      coNlocals_ = 0;
      coVarnames_ = java.util.Collections.emptyList();
      coCellvars_ = java.util.Collections.emptyList();
      coFreevars_ = java.util.Collections.emptyList();
      coCode_ = com.google.protobuf.ByteString.EMPTY;
      coConsts_ = java.util.Collections.emptyList();
      coNames_ = java.util.Collections.emptyList();
      coFilename_ = com.google.protobuf.ByteString.EMPTY;
      coFirstlineno_ = 0;
      coLnotab_ = com.google.protobuf.ByteString.EMPTY;
      coStacksize_ = 0;
      coFlags_ = 0;
    }
    /**
     * -1 means not computed, 0 false, 1 true; valid because the message is immutable.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Checks the nine required fields in declaration order, then each constant, and caches the
     * first failure; the repeated byte lists may be empty without effect.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      if (!hasCoName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoArgcount()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoNlocals()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoCode()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoFilename()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoFirstlineno()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoLnotab()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoStacksize()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCoFlags()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // A constant with no type, or with an incomplete nested code or tuple item, makes this whole
      // definition incomplete.
      for (int i = 0; i < getCoConstsCount(); i++) {
        if (!getCoConsts(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes in field-number order, interleaving singular and repeated fields, so re-encoding
     * keeps the order in which fields were declared.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, coName_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeUInt32(2, coArgcount_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt32(3, coNlocals_);
      }
      // Each element gets its own field-4 tag; the lists are not packed, which fits a bytes field.
      for (int i = 0; i < coVarnames_.size(); i++) {
        output.writeBytes(4, coVarnames_.get(i));
      }
      for (int i = 0; i < coCellvars_.size(); i++) {
        output.writeBytes(5, coCellvars_.get(i));
      }
      for (int i = 0; i < coFreevars_.size(); i++) {
        output.writeBytes(6, coFreevars_.get(i));
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(7, coCode_);
      }
      // Each constant is written as a length-prefixed nested message, sized beforehand by the
      // priming call.
      for (int i = 0; i < coConsts_.size(); i++) {
        output.writeMessage(8, coConsts_.get(i));
      }
      for (int i = 0; i < coNames_.size(); i++) {
        output.writeBytes(9, coNames_.get(i));
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(10, coFilename_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeUInt32(11, coFirstlineno_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(12, coLnotab_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeUInt32(13, coStacksize_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeUInt32(14, coFlags_);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Memoized sum over all fields. Repeated byte lists add their payload sizes plus one tag byte
     * per element, since field numbers 1 to 15 fit a one-byte tag.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, coName_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(2, coArgcount_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(3, coNlocals_);
      }
      {
        // Payload sizes without tags; the tags are added below.
        int dataSize = 0;
        for (int i = 0; i < coVarnames_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(coVarnames_.get(i));
        }
        size += dataSize;
        // One tag byte per element. Example: varnames ["a", "bc"] give payload sizes 2 and 3
        // (length byte plus data), plus 2 tag bytes, 7 in all.
        size += 1 * getCoVarnamesList().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < coCellvars_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(coCellvars_.get(i));
        }
        size += dataSize;
        size += 1 * getCoCellvarsList().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < coFreevars_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(coFreevars_.get(i));
        }
        size += dataSize;
        size += 1 * getCoFreevarsList().size();
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, coCode_);
      }
      // Each constant adds its tag, its length prefix and its own memoized size.
      for (int i = 0; i < coConsts_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(8, coConsts_.get(i));
      }
      {
        int dataSize = 0;
        for (int i = 0; i < coNames_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(coNames_.get(i));
        }
        size += dataSize;
        size += 1 * getCoNamesList().size();
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(10, coFilename_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(11, coFirstlineno_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(12, coLnotab_);
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(13, coStacksize_);
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(14, coFlags_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static branovia.script.Script.CodeDefinition parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static branovia.script.Script.CodeDefinition parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static branovia.script.Script.CodeDefinition parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.CodeDefinition parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(branovia.script.Script.CodeDefinition prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of CodeDefinition. Its bits use one position per field in declaration
     * order, so the list-copy flags sit between the scalar flags, and buildPartial remaps them
     * into the message's tighter layout. The constants list alone can switch to nested-builder
     * storage.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements branovia.script.Script.CodeDefinitionOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return branovia.script.Script.internal_static_branovia_script_CodeDefinition_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return branovia.script.Script.internal_static_branovia_script_CodeDefinition_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                branovia.script.Script.CodeDefinition.class, branovia.script.Script.CodeDefinition.Builder.class);
      }
      
      // Construct using branovia.script.Script.CodeDefinition.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Only the constants list has a nested-builder form, so only it can be forced here.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getCoConstsFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Builder bit layout: 0x1 name, 0x2 argcount, 0x4 nlocals, 0x8/0x10/0x20 private
       * varnames/cellvars/freevars lists, 0x40 code, 0x80 private consts list, 0x100 private names
       * list, 0x200 filename, 0x400 firstlineno, 0x800 lnotab, 0x1000 stacksize, 0x2000 flags.
       * Each step resets one field and drops its bit.
       */
      public Builder clear() {
        super.clear();
        coName_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000001);
        coArgcount_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        coNlocals_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        // Clearing a list flag brings back the shared empty list, so the next add makes a fresh
        // copy.
        coVarnames_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        coCellvars_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        coFreevars_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        coCode_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000040);
        // If the constants are in a nested field builder, that builder is cleared in place rather
        // than dropped.
        if (coConstsBuilder_ == null) {
          coConsts_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000080);
        } else {
          coConstsBuilder_.clear();
        }
        coNames_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        coFilename_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000200);
        coFirstlineno_ = 0;
        bitField0_ = (bitField0_ & ~0x00000400);
        coLnotab_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000800);
        coStacksize_ = 0;
        bitField0_ = (bitField0_ & ~0x00001000);
        coFlags_ = 0;
        bitField0_ = (bitField0_ & ~0x00002000);
        return this;
      }
      
      /**
       * Snapshot, then merge into a new builder; the lists are shared until first modified.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return branovia.script.Script.internal_static_branovia_script_CodeDefinition_descriptor;
      }
      
      public branovia.script.Script.CodeDefinition getDefaultInstanceForType() {
        return branovia.script.Script.CodeDefinition.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException if any required field or nested constant is
       * incomplete.
       */
      public branovia.script.Script.CodeDefinition build() {
        branovia.script.Script.CodeDefinition result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies every field into a new message without a completeness check, and remaps the bits.
       * Example: builder 0x40 (code) becomes message 0x8, 0x200 (filename) becomes 0x10, 0x2000
       * (flags) becomes 0x100; the list flags 0x8, 0x10, 0x20, 0x80 and 0x100 have no message
       * bits.
       */
      public branovia.script.Script.CodeDefinition buildPartial() {
        branovia.script.Script.CodeDefinition result = new branovia.script.Script.CodeDefinition(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // The first three singular fields keep the same bit positions in both layouts.
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.coName_ = coName_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.coArgcount_ = coArgcount_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.coNlocals_ = coNlocals_;
        // Each list is wrapped and its builder flag cleared, so the result owns an immutable list
        // and the builder copies it before its next edit.
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          coVarnames_ = java.util.Collections.unmodifiableList(coVarnames_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.coVarnames_ = coVarnames_;
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          coCellvars_ = java.util.Collections.unmodifiableList(coCellvars_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.coCellvars_ = coCellvars_;
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          coFreevars_ = java.util.Collections.unmodifiableList(coFreevars_);
          bitField0_ = (bitField0_ & ~0x00000020);
        }
        result.coFreevars_ = coFreevars_;
        // The code field moves from builder bit 0x40 to message bit 0x8.
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000008;
        }
        result.coCode_ = coCode_;
        // Constants come either from the plain list or from the nested builders, built now.
        if (coConstsBuilder_ == null) {
          if (((bitField0_ & 0x00000080) == 0x00000080)) {
            coConsts_ = java.util.Collections.unmodifiableList(coConsts_);
            bitField0_ = (bitField0_ & ~0x00000080);
          }
          result.coConsts_ = coConsts_;
        } else {
          result.coConsts_ = coConstsBuilder_.build();
        }
        // The names list gets the same wrap-and-release treatment as the other byte lists.
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          coNames_ = java.util.Collections.unmodifiableList(coNames_);
          bitField0_ = (bitField0_ & ~0x00000100);
        }
        result.coNames_ = coNames_;
        // The remaining singular fields shift down: 0x200 to 0x10, 0x400 to 0x20, 0x800 to 0x40,
        // 0x1000 to 0x80, 0x2000 to 0x100.
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000010;
        }
        result.coFilename_ = coFilename_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000020;
        }
        result.coFirstlineno_ = coFirstlineno_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000040;
        }
        result.coLnotab_ = coLnotab_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00000080;
        }
        result.coStacksize_ = coStacksize_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00000100;
        }
        result.coFlags_ = coFlags_;
        // Only the remapped bits reach the message; the list flags stay in the builder.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof branovia.script.Script.CodeDefinition) {
          return mergeFrom((branovia.script.Script.CodeDefinition)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Singular fields present in the other message overwrite this builder's values through their
       * setters; every list is appended. Merging the default instance returns immediately.
       */
      public Builder mergeFrom(branovia.script.Script.CodeDefinition other) {
        if (other == branovia.script.Script.CodeDefinition.getDefaultInstance()) return this;
        if (other.hasCoName()) {
          setCoName(other.getCoName());
        }
        if (other.hasCoArgcount()) {
          setCoArgcount(other.getCoArgcount());
        }
        if (other.hasCoNlocals()) {
          setCoNlocals(other.getCoNlocals());
        }
        // An empty local list adopts the other list by reference with its flag cleared; otherwise
        // the local list is made private and the other list's elements are appended.
        if (!other.coVarnames_.isEmpty()) {
          if (coVarnames_.isEmpty()) {
            coVarnames_ = other.coVarnames_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureCoVarnamesIsMutable();
            coVarnames_.addAll(other.coVarnames_);
          }
          onChanged();
        }
        if (!other.coCellvars_.isEmpty()) {
          if (coCellvars_.isEmpty()) {
            coCellvars_ = other.coCellvars_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureCoCellvarsIsMutable();
            coCellvars_.addAll(other.coCellvars_);
          }
          onChanged();
        }
        if (!other.coFreevars_.isEmpty()) {
          if (coFreevars_.isEmpty()) {
            coFreevars_ = other.coFreevars_;
            bitField0_ = (bitField0_ & ~0x00000020);
          } else {
            ensureCoFreevarsIsMutable();
            coFreevars_.addAll(other.coFreevars_);
          }
          onChanged();
        }
        if (other.hasCoCode()) {
          setCoCode(other.getCoCode());
        }
        // The constants use the same two-mode merge as Program's modules, depending on whether the
        // nested builder is active.
        if (coConstsBuilder_ == null) {
          if (!other.coConsts_.isEmpty()) {
            if (coConsts_.isEmpty()) {
              coConsts_ = other.coConsts_;
              bitField0_ = (bitField0_ & ~0x00000080);
            } else {
              ensureCoConstsIsMutable();
              coConsts_.addAll(other.coConsts_);
            }
            onChanged();
          }
        } else {
          // An empty nested builder is discarded so the other list can be adopted directly, and it
          // is recreated only under the library-wide switch.
          if (!other.coConsts_.isEmpty()) {
            if (coConstsBuilder_.isEmpty()) {
              coConstsBuilder_.dispose();
              coConstsBuilder_ = null;
              coConsts_ = other.coConsts_;
              bitField0_ = (bitField0_ & ~0x00000080);
              coConstsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getCoConstsFieldBuilder() : null;
            } else {
              coConstsBuilder_.addAllMessages(other.coConsts_);
            }
          }
        }
        // The names list follows the same adopt-or-append rule as the other byte lists.
        if (!other.coNames_.isEmpty()) {
          if (coNames_.isEmpty()) {
            coNames_ = other.coNames_;
            bitField0_ = (bitField0_ & ~0x00000100);
          } else {
            ensureCoNamesIsMutable();
            coNames_.addAll(other.coNames_);
          }
          onChanged();
        }
        if (other.hasCoFilename()) {
          setCoFilename(other.getCoFilename());
        }
        if (other.hasCoFirstlineno()) {
          setCoFirstlineno(other.getCoFirstlineno());
        }
        if (other.hasCoLnotab()) {
          setCoLnotab(other.getCoLnotab());
        }
        if (other.hasCoStacksize()) {
          setCoStacksize(other.getCoStacksize());
        }
        if (other.hasCoFlags()) {
          setCoFlags(other.getCoFlags());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Same checks as the message's isInitialized, but against builder bit positions and without
       * caching.
       */
      public final boolean isInitialized() {
        if (!hasCoName()) {
          
          return false;
        }
        if (!hasCoArgcount()) {
          
          return false;
        }
        if (!hasCoNlocals()) {
          
          return false;
        }
        if (!hasCoCode()) {
          
          return false;
        }
        if (!hasCoFilename()) {
          
          return false;
        }
        if (!hasCoFirstlineno()) {
          
          return false;
        }
        if (!hasCoLnotab()) {
          
          return false;
        }
        if (!hasCoStacksize()) {
          
          return false;
        }
        if (!hasCoFlags()) {
          
          return false;
        }
        for (int i = 0; i < getCoConstsCount(); i++) {
          if (!getCoConsts(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Merges a parsed definition; partial data read before a parse error is merged before the
       * exception propagates.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        branovia.script.Script.CodeDefinition parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (branovia.script.Script.CodeDefinition) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence and list-copy flags, laid out as described at clear.
       */
      private int bitField0_;
      
      // required bytes co_name = 1;
      private com.google.protobuf.ByteString coName_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasCoName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public com.google.protobuf.ByteString getCoName() {
        return coName_;
      }
      /**
       * Rejects null; EMPTY is accepted and still marks the field present.
       */
      public Builder setCoName(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        coName_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores EMPTY from the default instance and drops the presence bit.
       */
      public Builder clearCoName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        coName_ = getDefaultInstance().getCoName();
        onChanged();
        return this;
      }
      
      // required uint32 co_argcount = 2;
      private int coArgcount_ ;
      public boolean hasCoArgcount() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getCoArgcount() {
        return coArgcount_;
      }
      /**
       * No range check: any int is stored and marked present, and a negative value is carried as
       * the unsigned 32-bit number with the same bits.
       */
      public Builder setCoArgcount(int value) {
        bitField0_ |= 0x00000002;
        coArgcount_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoArgcount() {
        bitField0_ = (bitField0_ & ~0x00000002);
        coArgcount_ = 0;
        onChanged();
        return this;
      }
      
      // required uint32 co_nlocals = 3;
      private int coNlocals_ ;
      public boolean hasCoNlocals() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getCoNlocals() {
        return coNlocals_;
      }
      public Builder setCoNlocals(int value) {
        bitField0_ |= 0x00000004;
        coNlocals_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoNlocals() {
        bitField0_ = (bitField0_ & ~0x00000004);
        coNlocals_ = 0;
        onChanged();
        return this;
      }
      
      // repeated bytes co_varnames = 4;
      private java.util.List<com.google.protobuf.ByteString> coVarnames_ = java.util.Collections.emptyList();
      /**
       * Copy on write for varnames: a shared or immutable list is copied into a new ArrayList
       * before the first change.
       */
      private void ensureCoVarnamesIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          coVarnames_ = new java.util.ArrayList<com.google.protobuf.ByteString>(coVarnames_);
          bitField0_ |= 0x00000008;
         }
      }
      /**
       * A read-only view that reflects later edits to this builder.
       */
      public java.util.List<com.google.protobuf.ByteString>
          getCoVarnamesList() {
        return java.util.Collections.unmodifiableList(coVarnames_);
      }
      public int getCoVarnamesCount() {
        return coVarnames_.size();
      }
      public com.google.protobuf.ByteString getCoVarnames(int index) {
        return coVarnames_.get(index);
      }
      public Builder setCoVarnames(
          int index, com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoVarnamesIsMutable();
        coVarnames_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addCoVarnames(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoVarnamesIsMutable();
        coVarnames_.add(value);
        onChanged();
        return this;
      }
      /**
       * Makes the list private, then appends every element of values through the base builder's
       * helper.
       */
      public Builder addAllCoVarnames(
          Iterable<? extends com.google.protobuf.ByteString> values) {
        ensureCoVarnamesIsMutable();
        super.addAll(values, coVarnames_);
        onChanged();
        return this;
      }
      /**
       * Goes back to the shared empty list; the flag is cleared so the next add copies afresh.
       */
      public Builder clearCoVarnames() {
        coVarnames_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
        return this;
      }
      
      // repeated bytes co_cellvars = 5;
      private java.util.List<com.google.protobuf.ByteString> coCellvars_ = java.util.Collections.emptyList();
      private void ensureCoCellvarsIsMutable() {
        if (!((bitField0_ & 0x00000010) == 0x00000010)) {
          coCellvars_ = new java.util.ArrayList<com.google.protobuf.ByteString>(coCellvars_);
          bitField0_ |= 0x00000010;
         }
      }
      public java.util.List<com.google.protobuf.ByteString>
          getCoCellvarsList() {
        return java.util.Collections.unmodifiableList(coCellvars_);
      }
      public int getCoCellvarsCount() {
        return coCellvars_.size();
      }
      public com.google.protobuf.ByteString getCoCellvars(int index) {
        return coCellvars_.get(index);
      }
      public Builder setCoCellvars(
          int index, com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoCellvarsIsMutable();
        coCellvars_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addCoCellvars(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoCellvarsIsMutable();
        coCellvars_.add(value);
        onChanged();
        return this;
      }
      public Builder addAllCoCellvars(
          Iterable<? extends com.google.protobuf.ByteString> values) {
        ensureCoCellvarsIsMutable();
        super.addAll(values, coCellvars_);
        onChanged();
        return this;
      }
      public Builder clearCoCellvars() {
        coCellvars_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
        return this;
      }
      
      // repeated bytes co_freevars = 6;
      private java.util.List<com.google.protobuf.ByteString> coFreevars_ = java.util.Collections.emptyList();
      private void ensureCoFreevarsIsMutable() {
        if (!((bitField0_ & 0x00000020) == 0x00000020)) {
          coFreevars_ = new java.util.ArrayList<com.google.protobuf.ByteString>(coFreevars_);
          bitField0_ |= 0x00000020;
         }
      }
      public java.util.List<com.google.protobuf.ByteString>
          getCoFreevarsList() {
        return java.util.Collections.unmodifiableList(coFreevars_);
      }
      public int getCoFreevarsCount() {
        return coFreevars_.size();
      }
      public com.google.protobuf.ByteString getCoFreevars(int index) {
        return coFreevars_.get(index);
      }
      public Builder setCoFreevars(
          int index, com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoFreevarsIsMutable();
        coFreevars_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addCoFreevars(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoFreevarsIsMutable();
        coFreevars_.add(value);
        onChanged();
        return this;
      }
      public Builder addAllCoFreevars(
          Iterable<? extends com.google.protobuf.ByteString> values) {
        ensureCoFreevarsIsMutable();
        super.addAll(values, coFreevars_);
        onChanged();
        return this;
      }
      public Builder clearCoFreevars() {
        coFreevars_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      
      // required bytes co_code = 7;
      private com.google.protobuf.ByteString coCode_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasCoCode() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public com.google.protobuf.ByteString getCoCode() {
        return coCode_;
      }
      /**
       * co_code uses builder bit 0x40 while present; null is rejected.
       */
      public Builder setCoCode(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        coCode_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoCode() {
        bitField0_ = (bitField0_ & ~0x00000040);
        coCode_ = getDefaultInstance().getCoCode();
        onChanged();
        return this;
      }
      
      // repeated .branovia.script.ConstValue co_consts = 8;
      private java.util.List<branovia.script.Script.ConstValue> coConsts_ =
        java.util.Collections.emptyList();
      /**
       * Copy on write for the constants in plain-list mode, guarded by builder bit 0x80.
       */
      private void ensureCoConstsIsMutable() {
        if (!((bitField0_ & 0x00000080) == 0x00000080)) {
          coConsts_ = new java.util.ArrayList<branovia.script.Script.ConstValue>(coConsts_);
          bitField0_ |= 0x00000080;
         }
      }
      
      /**
       * When not null, it holds the constants and coConsts_ is null; each constants accessor
       * checks it first.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder> coConstsBuilder_;
      
      public java.util.List<branovia.script.Script.ConstValue> getCoConstsList() {
        if (coConstsBuilder_ == null) {
          return java.util.Collections.unmodifiableList(coConsts_);
        } else {
          return coConstsBuilder_.getMessageList();
        }
      }
      public int getCoConstsCount() {
        if (coConstsBuilder_ == null) {
          return coConsts_.size();
        } else {
          return coConstsBuilder_.getCount();
        }
      }
      public branovia.script.Script.ConstValue getCoConsts(int index) {
        if (coConstsBuilder_ == null) {
          return coConsts_.get(index);
        } else {
          return coConstsBuilder_.getMessage(index);
        }
      }
      public Builder setCoConsts(
          int index, branovia.script.Script.ConstValue value) {
        if (coConstsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoConstsIsMutable();
          coConsts_.set(index, value);
          onChanged();
        } else {
          coConstsBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setCoConsts(
          int index, branovia.script.Script.ConstValue.Builder builderForValue) {
        if (coConstsBuilder_ == null) {
          ensureCoConstsIsMutable();
          coConsts_.set(index, builderForValue.build());
          onChanged();
        } else {
          coConstsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addCoConsts(branovia.script.Script.ConstValue value) {
        if (coConstsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoConstsIsMutable();
          coConsts_.add(value);
          onChanged();
        } else {
          coConstsBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addCoConsts(
          int index, branovia.script.Script.ConstValue value) {
        if (coConstsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoConstsIsMutable();
          coConsts_.add(index, value);
          onChanged();
        } else {
          coConstsBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addCoConsts(
          branovia.script.Script.ConstValue.Builder builderForValue) {
        if (coConstsBuilder_ == null) {
          ensureCoConstsIsMutable();
          coConsts_.add(builderForValue.build());
          onChanged();
        } else {
          coConstsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addCoConsts(
          int index, branovia.script.Script.ConstValue.Builder builderForValue) {
        if (coConstsBuilder_ == null) {
          ensureCoConstsIsMutable();
          coConsts_.add(index, builderForValue.build());
          onChanged();
        } else {
          coConstsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addAllCoConsts(
          Iterable<? extends branovia.script.Script.ConstValue> values) {
        if (coConstsBuilder_ == null) {
          ensureCoConstsIsMutable();
          super.addAll(values, coConsts_);
          onChanged();
        } else {
          coConstsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In plain mode this returns to the shared empty list; in builder mode it clears the nested
       * builder in place.
       */
      public Builder clearCoConsts() {
        if (coConstsBuilder_ == null) {
          coConsts_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000080);
          onChanged();
        } else {
          coConstsBuilder_.clear();
        }
        return this;
      }
      public Builder removeCoConsts(int index) {
        if (coConstsBuilder_ == null) {
          ensureCoConstsIsMutable();
          coConsts_.remove(index);
          onChanged();
        } else {
          coConstsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces nested-builder mode for the constants; edits through the returned builder appear in
       * the next buildPartial.
       */
      public branovia.script.Script.ConstValue.Builder getCoConstsBuilder(
          int index) {
        return getCoConstsFieldBuilder().getBuilder(index);
      }
      public branovia.script.Script.ConstValueOrBuilder getCoConstsOrBuilder(
          int index) {
        if (coConstsBuilder_ == null) {
          return coConsts_.get(index);  } else {
          return coConstsBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
           getCoConstsOrBuilderList() {
        if (coConstsBuilder_ != null) {
          return coConstsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(coConsts_);
        }
      }
      public branovia.script.Script.ConstValue.Builder addCoConstsBuilder() {
        return getCoConstsFieldBuilder().addBuilder(
            branovia.script.Script.ConstValue.getDefaultInstance());
      }
      public branovia.script.Script.ConstValue.Builder addCoConstsBuilder(
          int index) {
        return getCoConstsFieldBuilder().addBuilder(
            index, branovia.script.Script.ConstValue.getDefaultInstance());
      }
      public java.util.List<branovia.script.Script.ConstValue.Builder> 
           getCoConstsBuilderList() {
        return getCoConstsFieldBuilder().getBuilderList();
      }
      /**
       * Moves the constants list, together with its private flag, into a RepeatedFieldBuilder and
       * sets coConsts_ to null so only one storage stays live.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder> 
          getCoConstsFieldBuilder() {
        if (coConstsBuilder_ == null) {
          coConstsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder>(
                  coConsts_,
                  ((bitField0_ & 0x00000080) == 0x00000080),
                  getParentForChildren(),
                  isClean());
          coConsts_ = null;
        }
        return coConstsBuilder_;
      }
      
      // repeated bytes co_names = 9;
      private java.util.List<com.google.protobuf.ByteString> coNames_ = java.util.Collections.emptyList();
      private void ensureCoNamesIsMutable() {
        if (!((bitField0_ & 0x00000100) == 0x00000100)) {
          coNames_ = new java.util.ArrayList<com.google.protobuf.ByteString>(coNames_);
          bitField0_ |= 0x00000100;
         }
      }
      public java.util.List<com.google.protobuf.ByteString>
          getCoNamesList() {
        return java.util.Collections.unmodifiableList(coNames_);
      }
      public int getCoNamesCount() {
        return coNames_.size();
      }
      public com.google.protobuf.ByteString getCoNames(int index) {
        return coNames_.get(index);
      }
      public Builder setCoNames(
          int index, com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoNamesIsMutable();
        coNames_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addCoNames(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoNamesIsMutable();
        coNames_.add(value);
        onChanged();
        return this;
      }
      public Builder addAllCoNames(
          Iterable<? extends com.google.protobuf.ByteString> values) {
        ensureCoNamesIsMutable();
        super.addAll(values, coNames_);
        onChanged();
        return this;
      }
      public Builder clearCoNames() {
        coNames_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      
      // required bytes co_filename = 10;
      private com.google.protobuf.ByteString coFilename_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasCoFilename() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public com.google.protobuf.ByteString getCoFilename() {
        return coFilename_;
      }
      public Builder setCoFilename(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        coFilename_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoFilename() {
        bitField0_ = (bitField0_ & ~0x00000200);
        coFilename_ = getDefaultInstance().getCoFilename();
        onChanged();
        return this;
      }
      
      // required uint32 co_firstlineno = 11;
      private int coFirstlineno_ ;
      public boolean hasCoFirstlineno() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public int getCoFirstlineno() {
        return coFirstlineno_;
      }
      /**
       * Stores the value and marks it present; no range check is applied.
       */
      public Builder setCoFirstlineno(int value) {
        bitField0_ |= 0x00000400;
        coFirstlineno_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoFirstlineno() {
        bitField0_ = (bitField0_ & ~0x00000400);
        coFirstlineno_ = 0;
        onChanged();
        return this;
      }
      
      // required bytes co_lnotab = 12;
      private com.google.protobuf.ByteString coLnotab_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasCoLnotab() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      public com.google.protobuf.ByteString getCoLnotab() {
        return coLnotab_;
      }
      public Builder setCoLnotab(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
        coLnotab_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoLnotab() {
        bitField0_ = (bitField0_ & ~0x00000800);
        coLnotab_ = getDefaultInstance().getCoLnotab();
        onChanged();
        return this;
      }
      
      // required uint32 co_stacksize = 13;
      private int coStacksize_ ;
      public boolean hasCoStacksize() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      public int getCoStacksize() {
        return coStacksize_;
      }
      public Builder setCoStacksize(int value) {
        bitField0_ |= 0x00001000;
        coStacksize_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoStacksize() {
        bitField0_ = (bitField0_ & ~0x00001000);
        coStacksize_ = 0;
        onChanged();
        return this;
      }
      
      // required uint32 co_flags = 14;
      private int coFlags_ ;
      public boolean hasCoFlags() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      public int getCoFlags() {
        return coFlags_;
      }
      /**
       * Flags use the last builder bit, 0x2000, which buildPartial maps to message bit 0x100.
       */
      public Builder setCoFlags(int value) {
        bitField0_ |= 0x00002000;
        coFlags_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoFlags() {
        bitField0_ = (bitField0_ & ~0x00002000);
        coFlags_ = 0;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:branovia.script.CodeDefinition)
    }
    
    static {
      // Creates the shared empty CodeDefinition once, when the class initializes.
      defaultInstance = new CodeDefinition(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:branovia.script.CodeDefinition)
  }
  
  /**
   * Read view shared by ConstValue and its Builder.
   */
  public interface ConstValueOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // required .branovia.script.ConstValue.Type type = 1;
    boolean hasType();
    /**
     * Returns NONE when unset, so hasType must be checked to tell an explicit NONE from an absent
     * type.
     */
    branovia.script.Script.ConstValue.Type getType();
    
    // optional bool bool = 2;
    boolean hasBool();
    boolean getBool();
    
    // optional int64 sint = 3;
    boolean hasSint();
    long getSint();
    
    // optional uint64 uint = 8;
    boolean hasUint();
    long getUint();
    
    // optional bytes str = 4;
    boolean hasStr();
    com.google.protobuf.ByteString getStr();
    
    // optional .branovia.script.CodeDefinition code = 5;
    boolean hasCode();
    branovia.script.Script.CodeDefinition getCode();
    branovia.script.Script.CodeDefinitionOrBuilder getCodeOrBuilder();
    
    // repeated .branovia.script.ConstValue tupleItems = 6;
    java.util.List<branovia.script.Script.ConstValue> 
        getTupleItemsList();
    branovia.script.Script.ConstValue getTupleItems(int index);
    int getTupleItemsCount();
    java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
        getTupleItemsOrBuilderList();
    branovia.script.Script.ConstValueOrBuilder getTupleItemsOrBuilder(
        int index);
    
    // optional double flt = 7;
    boolean hasFlt();
    double getFlt();
  }
  /**
   * A constant with a required Type and optional payload fields: bool, signed and unsigned 64-bit
   * integers, bytes, a nested CodeDefinition, a list of nested ConstValue tuple items, and a
   * double. The types do not enforce which payload goes with which Type, so any combination can be
   * set.
   */
  public static final class ConstValue extends
      com.google.protobuf.GeneratedMessage
      implements ConstValueOrBuilder {
    // Use ConstValue.newBuilder() to construct.
    private ConstValue(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private ConstValue(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance(); }
    
    private static final ConstValue defaultInstance;
    public static ConstValue getDefaultInstance() {
      return defaultInstance;
    }
    
    public ConstValue getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final com.google.protobuf.UnknownFieldSet unknownFields;
    @Override
    public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads one ConstValue; the type, the nested code and the tuple items need special handling,
     * and the rest are plain overwrites.
     */
    private ConstValue(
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
            // Tag 8 is field 1 with wire type 0, an enum number.
            case 8: {
              // The raw number is kept so an unrecognised value can still be preserved.
              int rawValue = input.readEnum();
              branovia.script.Script.ConstValue.Type value = branovia.script.Script.ConstValue.Type.valueOf(rawValue);
              // An unlisted number, such as 5, is kept in unknownFields as varint field 1; the
              // type bit stays clear, so hasType is false and isInitialized fails unless a valid
              // type tag also appears.
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                type_ = value;
              }
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              bool_ = input.readBool();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              sint_ = input.readInt64();
              break;
            }
            case 34: {
              bitField0_ |= 0x00000010;
              str_ = input.readBytes();
              break;
            }
            // Tag 42 is field 5; a repeated nested code record is merged into the earlier one, as
            // in Module's cdef.
            case 42: {
              branovia.script.Script.CodeDefinition.Builder subBuilder = null;
              if (((bitField0_ & 0x00000020) == 0x00000020)) {
                subBuilder = code_.toBuilder();
              }
              code_ = input.readMessage(branovia.script.Script.CodeDefinition.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(code_);
                code_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000020;
              break;
            }
            // Tag 50 is field 6; each tuple item is itself a ConstValue, so parsing recurses to
            // whatever depth the input nests.
            case 50: {
              if (!((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
                tupleItems_ = new java.util.ArrayList<branovia.script.Script.ConstValue>();
                mutable_bitField0_ |= 0x00000040;
              }
              tupleItems_.add(input.readMessage(branovia.script.Script.ConstValue.PARSER, extensionRegistry));
              break;
            }
            // Tag 57 is field 7 with wire type 1 (7<<3 | 1 = 57), a fixed 8-byte double.
            case 57: {
              bitField0_ |= 0x00000040;
              flt_ = input.readDouble();
              break;
            }
            // Tag 64 is field 8 with wire type 0 (8<<3 = 64), the unsigned integer; it uses
            // message bit 0x8, and read into a long, values of 2^63 or more appear negative.
            case 64: {
              bitField0_ |= 0x00000008;
              uint_ = input.readUInt64();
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
        // Only the tuple list can be reallocated during parsing, so it is the only list wrapped
        // here.
        if (((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
          tupleItems_ = java.util.Collections.unmodifiableList(tupleItems_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return branovia.script.Script.internal_static_branovia_script_ConstValue_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return branovia.script.Script.internal_static_branovia_script_ConstValue_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              branovia.script.Script.ConstValue.class, branovia.script.Script.ConstValue.Builder.class);
    }
    
    public static com.google.protobuf.Parser<ConstValue> PARSER =
        new com.google.protobuf.AbstractParser<ConstValue>() {
      public ConstValue parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new ConstValue(input, extensionRegistry);
      }
    };
    
    @Override
    public com.google.protobuf.Parser<ConstValue> getParserForType() {
      return PARSER;
    }
    
    /**
     * Each constant carries two numbers: index, its position in the descriptor's value list, and
     * value, the number used on the wire. They match up to TUPLE and then diverge, as wire numbers
     * 5 and 6 are unused.
     */
    public enum Type
        implements com.google.protobuf.ProtocolMessageEnum {
      /**
       * NONE is also the default returned when no type was read.
       */
      NONE(0, 0),
      BOOL(1, 1),
      INT(2, 2),
      STR(3, 3),
      TUPLE(4, 4),
      /**
       * Index 5 but wire number 7; getNumber returns 7, and getValueDescriptor uses index 5.
       */
      CODE(5, 7),
      FLOAT(6, 8),
      USTR(7, 9),
      ;
      
      /**
       * The wire numbers as compile-time constants, usable in switch statements.
       */
      public static final int NONE_VALUE = 0;
      public static final int BOOL_VALUE = 1;
      public static final int INT_VALUE = 2;
      public static final int STR_VALUE = 3;
      public static final int TUPLE_VALUE = 4;
      public static final int CODE_VALUE = 7;
      public static final int FLOAT_VALUE = 8;
      public static final int USTR_VALUE = 9;
      
      
      public final int getNumber() { return value; }
      
      /**
       * Maps a wire number to its constant, so valueOf(7) returns CODE.
       */
      public static Type valueOf(int value) {
        switch (value) {
          case 0: return NONE;
          case 1: return BOOL;
          case 2: return INT;
          case 3: return STR;
          case 4: return TUPLE;
          case 7: return CODE;
          case 8: return FLOAT;
          case 9: return USTR;
          // Unlisted numbers return null; the parser relies on this to route them to unknown
          // fields.
          default: return null;
        }
      }
      
      public static com.google.protobuf.Internal.EnumLiteMap<Type>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Lookup object handed to generic protobuf code that needs to resolve enum numbers.
       */
      private static com.google.protobuf.Internal.EnumLiteMap<Type>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Type>() {
              public Type findValueByNumber(int number) {
                return Type.valueOf(number);
              }
            };
      
      /**
       * Reads the descriptor at this constant's index, not its wire number; CODE reads entry 5.
       */
      public final com.google.protobuf.Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * The first enum type declared inside ConstValue, reached through ConstValue's descriptor.
       */
      public static final com.google.protobuf.Descriptors.EnumDescriptor
          getDescriptor() {
        return branovia.script.Script.ConstValue.getDescriptor().getEnumTypes().get(0);
      }
      
      /**
       * Cached array of the constants in declaration order, which matches descriptor index order.
       */
      private static final Type[] VALUES = values();
      
      /**
       * Rejects a descriptor that belongs to another enum, then looks up by its index.
       */
      public static Type valueOf(
          com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        // Works because VALUES follows declaration order, which is the descriptor's order.
        return VALUES[desc.getIndex()];
      }
      
      /**
       * Descriptor position of this constant.
       */
      private final int index;
      private final int value;
      
      /**
       * Both numbers are fixed per constant in the list above.
       */
      private Type(int index, int value) {
        this.index = index;
        this.value = value;
      }
      
      // @@protoc_insertion_point(enum_scope:branovia.script.ConstValue.Type)
    }
    
    /**
     * Message bits: 0x1 type, 0x2 bool, 0x4 sint, 0x8 uint, 0x10 str, 0x20 code, 0x40 flt; the
     * tuple list has no bit.
     */
    private int bitField0_;
    // required .branovia.script.ConstValue.Type type = 1;
    public static final int TYPE_FIELD_NUMBER = 1;
    /**
     * NONE until a valid type tag is read.
     */
    private branovia.script.Script.ConstValue.Type type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public branovia.script.Script.ConstValue.Type getType() {
      return type_;
    }
    
    // optional bool bool = 2;
    public static final int BOOL_FIELD_NUMBER = 2;
    private boolean bool_;
    public boolean hasBool() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public boolean getBool() {
      return bool_;
    }
    
    // optional int64 sint = 3;
    public static final int SINT_FIELD_NUMBER = 3;
    private long sint_;
    public boolean hasSint() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getSint() {
      return sint_;
    }
    
    // optional uint64 uint = 8;
    public static final int UINT_FIELD_NUMBER = 8;
    private long uint_;
    public boolean hasUint() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public long getUint() {
      return uint_;
    }
    
    // optional bytes str = 4;
    public static final int STR_FIELD_NUMBER = 4;
    private com.google.protobuf.ByteString str_;
    public boolean hasStr() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public com.google.protobuf.ByteString getStr() {
      return str_;
    }
    
    // optional .branovia.script.CodeDefinition code = 5;
    public static final int CODE_FIELD_NUMBER = 5;
    /**
     * Set to the default CodeDefinition by initFields, so it is not null even when hasCode is
     * false.
     */
    private branovia.script.Script.CodeDefinition code_;
    public boolean hasCode() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public branovia.script.Script.CodeDefinition getCode() {
      return code_;
    }
    public branovia.script.Script.CodeDefinitionOrBuilder getCodeOrBuilder() {
      return code_;
    }
    
    // repeated .branovia.script.ConstValue tupleItems = 6;
    public static final int TUPLEITEMS_FIELD_NUMBER = 6;
    /**
     * Nested constants; an empty list is the shared immutable default.
     */
    private java.util.List<branovia.script.Script.ConstValue> tupleItems_;
    public java.util.List<branovia.script.Script.ConstValue> getTupleItemsList() {
      return tupleItems_;
    }
    public java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
        getTupleItemsOrBuilderList() {
      return tupleItems_;
    }
    public int getTupleItemsCount() {
      return tupleItems_.size();
    }
    public branovia.script.Script.ConstValue getTupleItems(int index) {
      return tupleItems_.get(index);
    }
    public branovia.script.Script.ConstValueOrBuilder getTupleItemsOrBuilder(
        int index) {
      return tupleItems_.get(index);
    }
    
    // optional double flt = 7;
    public static final int FLT_FIELD_NUMBER = 7;
    private double flt_;
    public boolean hasFlt() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public double getFlt() {
      return flt_;
    }
    
    /**
     * Defaults: NONE type, false, zeros, EMPTY bytes, the default code and an empty tuple list,
     * with no presence bits.
     */
    private void initFields() {
      type_ = branovia.script.Script.ConstValue.Type.NONE;
      bool_ = false;
      sint_ = 0L;
      uint_ = 0L;
      str_ = com.google.protobuf.ByteString.EMPTY;
      code_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
      tupleItems_ = java.util.Collections.emptyList();
      flt_ = 0D;
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Requires a type. A nested code is checked only when present, and each tuple item
     * recursively, so a tuple nested inside a tuple must also carry a type.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      if (!hasType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // The default CodeDefinition stored when absent would fail its own required checks, which is
      // why presence is tested first.
      if (hasCode()) {
        if (!getCode().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getTupleItemsCount(); i++) {
        if (!getTupleItems(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes in field-number order: type, bool, sint, str, code, tuple items, flt, then uint,
     * because uint is field 8 even though it is declared before str.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBool(2, bool_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, sint_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(4, str_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeMessage(5, code_);
      }
      for (int i = 0; i < tupleItems_.size(); i++) {
        output.writeMessage(6, tupleItems_.get(i));
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeDouble(7, flt_);
      }
      // uint is last among the known fields because its field number, 8, is the highest.
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt64(8, uint_);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Memoized. Example: type INT (wire number 2) and sint 5 give 1 tag byte plus 1 value byte for
     * each field, 4 bytes in all.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(2, bool_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, sint_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, str_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, code_);
      }
      for (int i = 0; i < tupleItems_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(6, tupleItems_.get(i));
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeDoubleSize(7, flt_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt64Size(8, uint_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static branovia.script.Script.ConstValue parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.ConstValue parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.ConstValue parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static branovia.script.Script.ConstValue parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static branovia.script.Script.ConstValue parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.ConstValue parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static branovia.script.Script.ConstValue parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static branovia.script.Script.ConstValue parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static branovia.script.Script.ConstValue parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static branovia.script.Script.ConstValue parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(branovia.script.Script.ConstValue prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of ConstValue, with nested-builder modes for both the code and the tuple
     * items. Its bits differ from the message: 0x40 marks the tuple list as a private copy and
     * 0x80 marks flt as set.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements branovia.script.Script.ConstValueOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return branovia.script.Script.internal_static_branovia_script_ConstValue_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return branovia.script.Script.internal_static_branovia_script_ConstValue_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                branovia.script.Script.ConstValue.class, branovia.script.Script.ConstValue.Builder.class);
      }
      
      // Construct using branovia.script.Script.ConstValue.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Under the library-wide switch, both nested fields start in builder mode.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getCodeFieldBuilder();
          getTupleItemsFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets each field and its bit; the nested code and tuple builders, if present, are cleared
       * in place.
       */
      public Builder clear() {
        super.clear();
        type_ = branovia.script.Script.ConstValue.Type.NONE;
        bitField0_ = (bitField0_ & ~0x00000001);
        bool_ = false;
        bitField0_ = (bitField0_ & ~0x00000002);
        sint_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000004);
        uint_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000008);
        str_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000010);
        // The code field returns to the default instance, or its field builder is emptied.
        if (codeBuilder_ == null) {
          code_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
        } else {
          codeBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000020);
        // The tuple list goes back to the shared empty list, and its private flag is cleared.
        if (tupleItemsBuilder_ == null) {
          tupleItems_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000040);
        } else {
          tupleItemsBuilder_.clear();
        }
        // flt sits at builder bit 0x80, which becomes message bit 0x40 in buildPartial.
        flt_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return branovia.script.Script.internal_static_branovia_script_ConstValue_descriptor;
      }
      
      public branovia.script.Script.ConstValue getDefaultInstanceForType() {
        return branovia.script.Script.ConstValue.getDefaultInstance();
      }
      
      public branovia.script.Script.ConstValue build() {
        branovia.script.Script.ConstValue result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies each field into a new ConstValue without a completeness check; bits 0x1 to 0x20
       * carry over unchanged, 0x40 is the tuple list flag and is not copied, and 0x80 (flt)
       * becomes 0x40.
       */
      public branovia.script.Script.ConstValue buildPartial() {
        branovia.script.Script.ConstValue result = new branovia.script.Script.ConstValue(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.bool_ = bool_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.sint_ = sint_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.uint_ = uint_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.str_ = str_;
        // The code bit carries over even when the value comes from a nested builder.
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        if (codeBuilder_ == null) {
          result.code_ = code_;
        } else {
          result.code_ = codeBuilder_.build();
        }
        // The tuple items are wrapped and released from the builder, as for other lists.
        if (tupleItemsBuilder_ == null) {
          if (((bitField0_ & 0x00000040) == 0x00000040)) {
            tupleItems_ = java.util.Collections.unmodifiableList(tupleItems_);
            bitField0_ = (bitField0_ & ~0x00000040);
          }
          result.tupleItems_ = tupleItems_;
        } else {
          result.tupleItems_ = tupleItemsBuilder_.build();
        }
        // The flt bit moves from builder 0x80 to message 0x40.
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000040;
        }
        result.flt_ = flt_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof branovia.script.Script.ConstValue) {
          return mergeFrom((branovia.script.Script.ConstValue)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Overwrites each scalar set in the other message, merges the code field by field, and
       * appends the tuple items.
       */
      public Builder mergeFrom(branovia.script.Script.ConstValue other) {
        // The identity check against the default instance skips merging an empty message.
        if (other == branovia.script.Script.ConstValue.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasBool()) {
          setBool(other.getBool());
        }
        if (other.hasSint()) {
          setSint(other.getSint());
        }
        if (other.hasUint()) {
          setUint(other.getUint());
        }
        if (other.hasStr()) {
          setStr(other.getStr());
        }
        if (other.hasCode()) {
          mergeCode(other.getCode());
        }
        // Same two-mode adopt-or-append merge as for Program's modules.
        if (tupleItemsBuilder_ == null) {
          if (!other.tupleItems_.isEmpty()) {
            if (tupleItems_.isEmpty()) {
              tupleItems_ = other.tupleItems_;
              bitField0_ = (bitField0_ & ~0x00000040);
            } else {
              ensureTupleItemsIsMutable();
              tupleItems_.addAll(other.tupleItems_);
            }
            onChanged();
          }
        } else {
          if (!other.tupleItems_.isEmpty()) {
            if (tupleItemsBuilder_.isEmpty()) {
              tupleItemsBuilder_.dispose();
              tupleItemsBuilder_ = null;
              tupleItems_ = other.tupleItems_;
              bitField0_ = (bitField0_ & ~0x00000040);
              tupleItemsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getTupleItemsFieldBuilder() : null;
            } else {
              tupleItemsBuilder_.addAllMessages(other.tupleItems_);
            }
          }
        }
        if (other.hasFlt()) {
          setFlt(other.getFlt());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Not cached; the same checks as the message, made on the builder's current state.
       */
      public final boolean isInitialized() {
        if (!hasType()) {
          
          return false;
        }
        if (hasCode()) {
          if (!getCode().isInitialized()) {
            
            return false;
          }
        }
        for (int i = 0; i < getTupleItemsCount(); i++) {
          if (!getTupleItems(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        branovia.script.Script.ConstValue parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (branovia.script.Script.ConstValue) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder bits as described at clear.
       */
      private int bitField0_;
      
      // required .branovia.script.ConstValue.Type type = 1;
      private branovia.script.Script.ConstValue.Type type_ = branovia.script.Script.ConstValue.Type.NONE;
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public branovia.script.Script.ConstValue.Type getType() {
        return type_;
      }
      /**
       * Null is rejected; any listed constant, NONE included, marks the type present.
       */
      public Builder setType(branovia.script.Script.ConstValue.Type value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        type_ = value;
        onChanged();
        return this;
      }
      /**
       * Resets to NONE and clears the bit, so hasType turns false and build fails until a type is
       * set again.
       */
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = branovia.script.Script.ConstValue.Type.NONE;
        onChanged();
        return this;
      }
      
      // optional bool bool = 2;
      private boolean bool_ ;
      public boolean hasBool() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public boolean getBool() {
        return bool_;
      }
      public Builder setBool(boolean value) {
        bitField0_ |= 0x00000002;
        bool_ = value;
        onChanged();
        return this;
      }
      public Builder clearBool() {
        bitField0_ = (bitField0_ & ~0x00000002);
        bool_ = false;
        onChanged();
        return this;
      }
      
      // optional int64 sint = 3;
      private long sint_ ;
      public boolean hasSint() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public long getSint() {
        return sint_;
      }
      /**
       * Any long is accepted and marked present.
       */
      public Builder setSint(long value) {
        bitField0_ |= 0x00000004;
        sint_ = value;
        onChanged();
        return this;
      }
      public Builder clearSint() {
        bitField0_ = (bitField0_ & ~0x00000004);
        sint_ = 0L;
        onChanged();
        return this;
      }
      
      // optional uint64 uint = 8;
      private long uint_ ;
      public boolean hasUint() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public long getUint() {
        return uint_;
      }
      /**
       * Stores a Java long; an unsigned value above 2^63-1 must be passed as its two's-complement
       * bit pattern.
       */
      public Builder setUint(long value) {
        bitField0_ |= 0x00000008;
        uint_ = value;
        onChanged();
        return this;
      }
      public Builder clearUint() {
        bitField0_ = (bitField0_ & ~0x00000008);
        uint_ = 0L;
        onChanged();
        return this;
      }
      
      // optional bytes str = 4;
      private com.google.protobuf.ByteString str_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasStr() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public com.google.protobuf.ByteString getStr() {
        return str_;
      }
      /**
       * Null is rejected; EMPTY still marks the field present.
       */
      public Builder setStr(com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        str_ = value;
        onChanged();
        return this;
      }
      public Builder clearStr() {
        bitField0_ = (bitField0_ & ~0x00000010);
        str_ = getDefaultInstance().getStr();
        onChanged();
        return this;
      }
      
      // optional .branovia.script.CodeDefinition code = 5;
      private branovia.script.Script.CodeDefinition code_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
      private com.google.protobuf.SingleFieldBuilder<
          branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder> codeBuilder_;
      public boolean hasCode() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public branovia.script.Script.CodeDefinition getCode() {
        if (codeBuilder_ == null) {
          return code_;
        } else {
          return codeBuilder_.getMessage();
        }
      }
      /**
       * Replaces the nested code wholesale; in plain mode null is rejected.
       */
      public Builder setCode(branovia.script.Script.CodeDefinition value) {
        if (codeBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          code_ = value;
          onChanged();
        } else {
          codeBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000020;
        return this;
      }
      public Builder setCode(
          branovia.script.Script.CodeDefinition.Builder builderForValue) {
        if (codeBuilder_ == null) {
          code_ = builderForValue.build();
          onChanged();
        } else {
          codeBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000020;
        return this;
      }
      /**
       * Merges into an existing non-default code when one is present, and otherwise adopts value
       * by reference; in both cases the code is marked present afterwards.
       */
      public Builder mergeCode(branovia.script.Script.CodeDefinition value) {
        if (codeBuilder_ == null) {
          if (((bitField0_ & 0x00000020) == 0x00000020) &&
              code_ != branovia.script.Script.CodeDefinition.getDefaultInstance()) {
            code_ =
              branovia.script.Script.CodeDefinition.newBuilder(code_).mergeFrom(value).buildPartial();
          } else {
            code_ = value;
          }
          onChanged();
        } else {
          codeBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000020;
        return this;
      }
      /**
       * Back to the default CodeDefinition, with the presence bit cleared.
       */
      public Builder clearCode() {
        if (codeBuilder_ == null) {
          code_ = branovia.script.Script.CodeDefinition.getDefaultInstance();
          onChanged();
        } else {
          codeBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000020);
        return this;
      }
      /**
       * Marks the code present before returning a nested builder, so build then requires that
       * code's required fields.
       */
      public branovia.script.Script.CodeDefinition.Builder getCodeBuilder() {
        bitField0_ |= 0x00000020;
        onChanged();
        return getCodeFieldBuilder().getBuilder();
      }
      public branovia.script.Script.CodeDefinitionOrBuilder getCodeOrBuilder() {
        if (codeBuilder_ != null) {
          return codeBuilder_.getMessageOrBuilder();
        } else {
          return code_;
        }
      }
      /**
       * Moves the code into a SingleFieldBuilder and sets code_ to null.
       */
      private com.google.protobuf.SingleFieldBuilder<
          branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder> 
          getCodeFieldBuilder() {
        if (codeBuilder_ == null) {
          codeBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              branovia.script.Script.CodeDefinition, branovia.script.Script.CodeDefinition.Builder, branovia.script.Script.CodeDefinitionOrBuilder>(
                  code_,
                  getParentForChildren(),
                  isClean());
          code_ = null;
        }
        return codeBuilder_;
      }
      
      // repeated .branovia.script.ConstValue tupleItems = 6;
      private java.util.List<branovia.script.Script.ConstValue> tupleItems_ =
        java.util.Collections.emptyList();
      /**
       * Copy on write for tuple items, guarded by builder bit 0x40.
       */
      private void ensureTupleItemsIsMutable() {
        if (!((bitField0_ & 0x00000040) == 0x00000040)) {
          tupleItems_ = new java.util.ArrayList<branovia.script.Script.ConstValue>(tupleItems_);
          bitField0_ |= 0x00000040;
         }
      }
      
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder> tupleItemsBuilder_;
      
      /**
       * A read-only view in plain mode, or the field builder's list in builder mode.
       */
      public java.util.List<branovia.script.Script.ConstValue> getTupleItemsList() {
        if (tupleItemsBuilder_ == null) {
          return java.util.Collections.unmodifiableList(tupleItems_);
        } else {
          return tupleItemsBuilder_.getMessageList();
        }
      }
      public int getTupleItemsCount() {
        if (tupleItemsBuilder_ == null) {
          return tupleItems_.size();
        } else {
          return tupleItemsBuilder_.getCount();
        }
      }
      public branovia.script.Script.ConstValue getTupleItems(int index) {
        if (tupleItemsBuilder_ == null) {
          return tupleItems_.get(index);
        } else {
          return tupleItemsBuilder_.getMessage(index);
        }
      }
      public Builder setTupleItems(
          int index, branovia.script.Script.ConstValue value) {
        if (tupleItemsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTupleItemsIsMutable();
          tupleItems_.set(index, value);
          onChanged();
        } else {
          tupleItemsBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setTupleItems(
          int index, branovia.script.Script.ConstValue.Builder builderForValue) {
        if (tupleItemsBuilder_ == null) {
          ensureTupleItemsIsMutable();
          tupleItems_.set(index, builderForValue.build());
          onChanged();
        } else {
          tupleItemsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addTupleItems(branovia.script.Script.ConstValue value) {
        if (tupleItemsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTupleItemsIsMutable();
          tupleItems_.add(value);
          onChanged();
        } else {
          tupleItemsBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addTupleItems(
          int index, branovia.script.Script.ConstValue value) {
        if (tupleItemsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTupleItemsIsMutable();
          tupleItems_.add(index, value);
          onChanged();
        } else {
          tupleItemsBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addTupleItems(
          branovia.script.Script.ConstValue.Builder builderForValue) {
        if (tupleItemsBuilder_ == null) {
          ensureTupleItemsIsMutable();
          tupleItems_.add(builderForValue.build());
          onChanged();
        } else {
          tupleItemsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addTupleItems(
          int index, branovia.script.Script.ConstValue.Builder builderForValue) {
        if (tupleItemsBuilder_ == null) {
          ensureTupleItemsIsMutable();
          tupleItems_.add(index, builderForValue.build());
          onChanged();
        } else {
          tupleItemsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends every element of values after making the list private, or through the field
       * builder when it is active.
       */
      public Builder addAllTupleItems(
          Iterable<? extends branovia.script.Script.ConstValue> values) {
        if (tupleItemsBuilder_ == null) {
          ensureTupleItemsIsMutable();
          super.addAll(values, tupleItems_);
          onChanged();
        } else {
          tupleItemsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In plain mode the list returns to the shared empty list; in builder mode the nested
       * builder is cleared in place.
       */
      public Builder clearTupleItems() {
        if (tupleItemsBuilder_ == null) {
          tupleItems_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000040);
          onChanged();
        } else {
          tupleItemsBuilder_.clear();
        }
        return this;
      }
      public Builder removeTupleItems(int index) {
        if (tupleItemsBuilder_ == null) {
          ensureTupleItemsIsMutable();
          tupleItems_.remove(index);
          onChanged();
        } else {
          tupleItemsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces nested-builder mode for the tuple items and returns the builder at index.
       */
      public branovia.script.Script.ConstValue.Builder getTupleItemsBuilder(
          int index) {
        return getTupleItemsFieldBuilder().getBuilder(index);
      }
      public branovia.script.Script.ConstValueOrBuilder getTupleItemsOrBuilder(
          int index) {
        if (tupleItemsBuilder_ == null) {
          return tupleItems_.get(index);  } else {
          return tupleItemsBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends branovia.script.Script.ConstValueOrBuilder> 
           getTupleItemsOrBuilderList() {
        if (tupleItemsBuilder_ != null) {
          return tupleItemsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(tupleItems_);
        }
      }
      /**
       * Appends a new tuple item starting as the default ConstValue; it has no type, so build
       * fails until one is set on it.
       */
      public branovia.script.Script.ConstValue.Builder addTupleItemsBuilder() {
        return getTupleItemsFieldBuilder().addBuilder(
            branovia.script.Script.ConstValue.getDefaultInstance());
      }
      public branovia.script.Script.ConstValue.Builder addTupleItemsBuilder(
          int index) {
        return getTupleItemsFieldBuilder().addBuilder(
            index, branovia.script.Script.ConstValue.getDefaultInstance());
      }
      public java.util.List<branovia.script.Script.ConstValue.Builder> 
           getTupleItemsBuilderList() {
        return getTupleItemsFieldBuilder().getBuilderList();
      }
      /**
       * Moves the tuple list into a RepeatedFieldBuilder and sets tupleItems_ to null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder> 
          getTupleItemsFieldBuilder() {
        if (tupleItemsBuilder_ == null) {
          tupleItemsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              branovia.script.Script.ConstValue, branovia.script.Script.ConstValue.Builder, branovia.script.Script.ConstValueOrBuilder>(
                  tupleItems_,
                  ((bitField0_ & 0x00000040) == 0x00000040),
                  getParentForChildren(),
                  isClean());
          tupleItems_ = null;
        }
        return tupleItemsBuilder_;
      }
      
      // optional double flt = 7;
      private double flt_ ;
      public boolean hasFlt() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public double getFlt() {
        return flt_;
      }
      /**
       * Any double, including NaN, is stored and marked present.
       */
      public Builder setFlt(double value) {
        bitField0_ |= 0x00000080;
        flt_ = value;
        onChanged();
        return this;
      }
      /**
       * Resets to 0.0 and clears builder bit 0x80.
       */
      public Builder clearFlt() {
        bitField0_ = (bitField0_ & ~0x00000080);
        flt_ = 0D;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:branovia.script.ConstValue)
    }
    
    static {
      // Creates the shared empty ConstValue once, when the class initializes.
      defaultInstance = new ConstValue(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:branovia.script.ConstValue)
  }
  
  /**
   * Descriptor and accessor-table statics for the four messages, null until the assigner in the
   * static initializer fills them; each message's getDescriptor and internalGetFieldAccessorTable
   * read them.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_script_ConstValue_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_script_ConstValue_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_script_CodeDefinition_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_script_CodeDefinition_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_script_Module_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_script_Module_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_branovia_script_Program_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_branovia_script_Program_fieldAccessorTable;
  
  /**
   * The file-level descriptor, set by the assigner during class initialization.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once, inside the assigner callback.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor, split into concatenated string pieces and handed to the
    // library as is.
    String[] descriptorData = {
      "\n\033intigua/script/script.proto\022\016intigua.s" +
      "cript\"\265\002\n\nConstValue\022-\n\004type\030\001 \002(\0162\037.int" +
      "igua.script.ConstValue.Type\022\014\n\004bool\030\002 \001(" +
      "\010\022\014\n\004sint\030\003 \001(\003\022\014\n\004uint\030\010 \001(\004\022\013\n\003str\030\004 \001" +
      "(\014\022,\n\004code\030\005 \001(\0132\036.branovia.script.CodeD" +
      "efinition\022.\n\ntupleItems\030\006 \003(\0132\032.branovia" +
      ".script.ConstValue\022\013\n\003flt\030\007 \001(\001\"V\n\004Type\022" +
      "\010\n\004NONE\020\000\022\010\n\004BOOL\020\001\022\007\n\003INT\020\002\022\007\n\003STR\020\003\022\t\n" +
      "\005TUPLE\020\004\022\010\n\004CODE\020\007\022\t\n\005FLOAT\020\010\022\010\n\004USTR\020\t\"" +
      "\303\002\n\016CodeDefinition\022\017\n\007co_name\030\001 \002(\014\022\023\n\013" +
      "co_argcount\030\002 \002(\r\022\022\n\nco_nlocals\030\003 \002(\r\022\023\n" +
      "\013co_varnames\030\004 \003(\014\022\023\n\013co_cellvars\030\005 \003(\014\022" +
      "\023\n\013co_freevars\030\006 \003(\014\022\017\n\007co_code\030\007 \002(\014\022-\n" +
      "\tco_consts\030\010 \003(\0132\032.branovia.script.ConstV" +
      "alue\022\020\n\010co_names\030\t \003(\014\022\023\n\013co_filename\030\n " +
      "\002(\014\022\026\n\016co_firstlineno\030\013 \002(\r\022\021\n\tco_lnotab" +
      "\030\014 \002(\014\022\024\n\014co_stacksize\030\r \002(\r\022\020\n\010co_flags" +
      "\030\016 \002(\r\"D\n\006Module\022\014\n\004name\030\001 \002(\t\022,\n\004cdef\030\002" +
      " \002(\0132\036.branovia.script.CodeDefinition\"I\n\007" +
      "Program\022&\n\006module\030\001 \003(\0132\026.branovia.scrip" +
      "t.Module\022\026\n\016mainModuleName\030\002 \001(\t"
    };
    // Callback run by the library once the FileDescriptor is built; it stores the root and derives
    // each message's descriptor and accessor table from it.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        // Each message type is looked up by its position in the file, which must match the order
        // the messages are defined in the descriptor data.
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          // Stored first, because the lookups below go through getDescriptor.
          descriptor = root;
          // Position 0 is ConstValue, then CodeDefinition, Module and Program at 1, 2 and 3.
          internal_static_branovia_script_ConstValue_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The accessor table binds each property name to the matching get, set and has methods
          // on the message and builder, so these names must stay in step with those methods.
          internal_static_branovia_script_ConstValue_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_script_ConstValue_descriptor,
              new String[] { "Type", "Bool", "Sint", "Uint", "Str", "Code", "TupleItems", "Flt", });
          internal_static_branovia_script_CodeDefinition_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_branovia_script_CodeDefinition_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_script_CodeDefinition_descriptor,
              new String[] { "CoName", "CoArgcount", "CoNlocals", "CoVarnames", "CoCellvars", "CoFreevars", "CoCode", "CoConsts", "CoNames", "CoFilename", "CoFirstlineno", "CoLnotab", "CoStacksize", "CoFlags", });
          internal_static_branovia_script_Module_descriptor =
            getDescriptor().getMessageTypes().get(2);
          internal_static_branovia_script_Module_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_script_Module_descriptor,
              new String[] { "Name", "Cdef", });
          internal_static_branovia_script_Program_descriptor =
            getDescriptor().getMessageTypes().get(3);
          internal_static_branovia_script_Program_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_branovia_script_Program_descriptor,
              new String[] { "Module", "MainModuleName", });
          // Returning null means no extensions need registering for this file.
          return null;
        }
      };
    // Builds the FileDescriptor from the data with no dependency files, then calls the assigner
    // above.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
