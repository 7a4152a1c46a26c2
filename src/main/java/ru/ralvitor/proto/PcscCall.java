package ru.ralvitor.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class PcscCall {
  private PcscCall() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static final class Call extends
      GeneratedMessageLite<
          Call, Call.Builder> implements
      CallOrBuilder {
    private Call() {
      type_ = 1;
      body_ = ByteString.EMPTY;
    }

    public enum CallType
        implements Internal.EnumLite {
      Connect(1),
      Reconnect(2),
      Disconnect(3),
      BeginTransaction(4),
      EndTransaction(5),
      Status(6),
      GetStatusChange(7),
      GetAttrib(8),
      Transmit(9),
      ListReaders(10),
      SaveKey(11),
      ReadKey(12),
      Cancel(13),
      ;

      public static final int Connect_VALUE = 1;
      public static final int Reconnect_VALUE = 2;
      public static final int Disconnect_VALUE = 3;
      public static final int BeginTransaction_VALUE = 4;
      public static final int EndTransaction_VALUE = 5;
      public static final int Status_VALUE = 6;
      public static final int GetStatusChange_VALUE = 7;
      public static final int GetAttrib_VALUE = 8;
      public static final int Transmit_VALUE = 9;
      public static final int ListReaders_VALUE = 10;
      public static final int SaveKey_VALUE = 11;
      public static final int ReadKey_VALUE = 12;
      public static final int Cancel_VALUE = 13;


      public final int getNumber() { return value; }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static CallType valueOf(int value) {
        return forNumber(value);
      }

      public static CallType forNumber(int value) {
        switch (value) {
          case 1: return Connect;
          case 2: return Reconnect;
          case 3: return Disconnect;
          case 4: return BeginTransaction;
          case 5: return EndTransaction;
          case 6: return Status;
          case 7: return GetStatusChange;
          case 8: return GetAttrib;
          case 9: return Transmit;
          case 10: return ListReaders;
          case 11: return SaveKey;
          case 12: return ReadKey;
          case 13: return Cancel;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<CallType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          CallType> internalValueMap =
            new Internal.EnumLiteMap<CallType>() {
              @java.lang.Override
              public CallType findValueByNumber(int number) {
                return CallType.forNumber(number);
              }
            };

      public static Internal.EnumVerifier
          internalGetVerifier() {
        return CallTypeVerifier.INSTANCE;
      }

      private static final class CallTypeVerifier implements
           Internal.EnumVerifier {
              static final Internal.EnumVerifier INSTANCE = new CallTypeVerifier();
              @java.lang.Override
              public boolean isInRange(int number) {
                return CallType.forNumber(number) != null;
              }
            }


      private final int value;

      private CallType(int value) {
        this.value = value;
      }
    }

    private int bitField0_;
    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;
    @java.lang.Override
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public CallType getType() {
      CallType result = CallType.forNumber(type_);
      return result == null ? CallType.Connect : result;
    }
    private void setType(CallType value) {
      type_ = value.getNumber();
      bitField0_ |= 0x00000001;
    }
    private void clearType() {
      bitField0_ = (bitField0_ & ~0x00000001);
      type_ = 1;
    }

    public static final int BODY_FIELD_NUMBER = 2;
    private ByteString body_;
    @java.lang.Override
    public boolean hasBody() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public ByteString getBody() {
      return body_;
    }
    private void setBody(ByteString value) {
      value.getClass();
      bitField0_ |= 0x00000002;
      body_ = value;
    }
    private void clearBody() {
      bitField0_ = (bitField0_ & ~0x00000002);
      body_ = getDefaultInstance().getBody();
    }

    public static Call parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Call parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Call parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Call parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Call parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Call parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Call parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Call parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Call parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Call parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Call parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Call parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Call prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new Call();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "type_",
              CallType.internalGetVerifier(),
              "body_",
            };
            String info =
                "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1d0c\0\u0002\u150a\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<Call> parser = PARSER;
          if (parser == null) {
            synchronized (Call.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Call>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final Call DEFAULT_INSTANCE;
    private static volatile Parser<Call> PARSER;
    static {
      Call defaultInstance = new Call();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          Call.class, defaultInstance);
    }

    public static Call getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<Call> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                Call, Builder> implements
            CallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasType() {
        return instance.hasType();
      }
      @java.lang.Override
      public CallType getType() {
        return instance.getType();
      }
      public Builder setType(CallType value) {
        copyOnWrite();
        instance.setType(value);
        return this;
      }
      public Builder clearType() {
        copyOnWrite();
        instance.clearType();
        return this;
      }

      @java.lang.Override
      public boolean hasBody() {
        return instance.hasBody();
      }
      @java.lang.Override
      public ByteString getBody() {
        return instance.getBody();
      }
      public Builder setBody(ByteString value) {
        copyOnWrite();
        instance.setBody(value);
        return this;
      }
      public Builder clearBody() {
        copyOnWrite();
        instance.clearBody();
        return this;
      }
    }

  }
  public interface CallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasType();
    Call.CallType getType();

    boolean hasBody();
    ByteString getBody();
  }

  public static final class ConnectCall extends
      GeneratedMessageLite<
          ConnectCall, ConnectCall.Builder> implements
      ConnectCallOrBuilder {
    private ConnectCall() {
      readerName_ = "";
    }
    private int bitField0_;
    public static final int READERNAME_FIELD_NUMBER = 1;
    private String readerName_;
    @java.lang.Override
    public boolean hasReaderName() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public String getReaderName() {
      return readerName_;
    }
    @java.lang.Override
    public ByteString
        getReaderNameBytes() {
      return ByteString.copyFromUtf8(readerName_);
    }
    private void setReaderName(
        String value) {
      value.getClass();
      bitField0_ |= 0x00000001;
      readerName_ = value;
    }
    private void clearReaderName() {
      bitField0_ = (bitField0_ & ~0x00000001);
      readerName_ = getDefaultInstance().getReaderName();
    }
    private void setReaderNameBytes(
        ByteString value) {
      readerName_ = value.toStringUtf8();
      bitField0_ |= 0x00000001;
    }

    public static final int SHAREMODE_FIELD_NUMBER = 2;
    private int shareMode_;
    @java.lang.Override
    public boolean hasShareMode() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public int getShareMode() {
      return shareMode_;
    }
    private void setShareMode(int value) {
      bitField0_ |= 0x00000002;
      shareMode_ = value;
    }
    private void clearShareMode() {
      bitField0_ = (bitField0_ & ~0x00000002);
      shareMode_ = 0;
    }

    public static final int PREFERREDPROTOCOLS_FIELD_NUMBER = 3;
    private int preferredProtocols_;
    @java.lang.Override
    public boolean hasPreferredProtocols() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @java.lang.Override
    public int getPreferredProtocols() {
      return preferredProtocols_;
    }
    private void setPreferredProtocols(int value) {
      bitField0_ |= 0x00000004;
      preferredProtocols_ = value;
    }
    private void clearPreferredProtocols() {
      bitField0_ = (bitField0_ & ~0x00000004);
      preferredProtocols_ = 0;
    }

    public static ConnectCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConnectCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConnectCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConnectCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConnectCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConnectCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConnectCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ConnectCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ConnectCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ConnectCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ConnectCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ConnectCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ConnectCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ConnectCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "readerName_",
              "shareMode_",
              "preferredProtocols_",
            };
            String info =
                "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0003\u0001\u1508\0\u0002\u1506\u0001\u0003\u1506\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<ConnectCall> parser = PARSER;
          if (parser == null) {
            synchronized (ConnectCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ConnectCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final ConnectCall DEFAULT_INSTANCE;
    private static volatile Parser<ConnectCall> PARSER;
    static {
      ConnectCall defaultInstance = new ConnectCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          ConnectCall.class, defaultInstance);
    }

    public static ConnectCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<ConnectCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                ConnectCall, Builder> implements
            ConnectCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasReaderName() {
        return instance.hasReaderName();
      }
      @java.lang.Override
      public String getReaderName() {
        return instance.getReaderName();
      }
      @java.lang.Override
      public ByteString
          getReaderNameBytes() {
        return instance.getReaderNameBytes();
      }
      public Builder setReaderName(
          String value) {
        copyOnWrite();
        instance.setReaderName(value);
        return this;
      }
      public Builder clearReaderName() {
        copyOnWrite();
        instance.clearReaderName();
        return this;
      }
      public Builder setReaderNameBytes(
          ByteString value) {
        copyOnWrite();
        instance.setReaderNameBytes(value);
        return this;
      }

      @java.lang.Override
      public boolean hasShareMode() {
        return instance.hasShareMode();
      }
      @java.lang.Override
      public int getShareMode() {
        return instance.getShareMode();
      }
      public Builder setShareMode(int value) {
        copyOnWrite();
        instance.setShareMode(value);
        return this;
      }
      public Builder clearShareMode() {
        copyOnWrite();
        instance.clearShareMode();
        return this;
      }

      @java.lang.Override
      public boolean hasPreferredProtocols() {
        return instance.hasPreferredProtocols();
      }
      @java.lang.Override
      public int getPreferredProtocols() {
        return instance.getPreferredProtocols();
      }
      public Builder setPreferredProtocols(int value) {
        copyOnWrite();
        instance.setPreferredProtocols(value);
        return this;
      }
      public Builder clearPreferredProtocols() {
        copyOnWrite();
        instance.clearPreferredProtocols();
        return this;
      }
    }

  }
  public interface ConnectCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasReaderName();
    String getReaderName();
    ByteString
        getReaderNameBytes();

    boolean hasShareMode();
    int getShareMode();

    boolean hasPreferredProtocols();
    int getPreferredProtocols();
  }

  public static final class ReconnectCall extends
      GeneratedMessageLite<
          ReconnectCall, ReconnectCall.Builder> implements
      ReconnectCallOrBuilder {
    private ReconnectCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static final int SHAREMODE_FIELD_NUMBER = 2;
    private int shareMode_;
    @java.lang.Override
    public boolean hasShareMode() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public int getShareMode() {
      return shareMode_;
    }
    private void setShareMode(int value) {
      bitField0_ |= 0x00000002;
      shareMode_ = value;
    }
    private void clearShareMode() {
      bitField0_ = (bitField0_ & ~0x00000002);
      shareMode_ = 0;
    }

    public static final int PREFERREDPROTOCOLS_FIELD_NUMBER = 3;
    private int preferredProtocols_;
    @java.lang.Override
    public boolean hasPreferredProtocols() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @java.lang.Override
    public int getPreferredProtocols() {
      return preferredProtocols_;
    }
    private void setPreferredProtocols(int value) {
      bitField0_ |= 0x00000004;
      preferredProtocols_ = value;
    }
    private void clearPreferredProtocols() {
      bitField0_ = (bitField0_ & ~0x00000004);
      preferredProtocols_ = 0;
    }

    public static final int INITIALIZATION_FIELD_NUMBER = 4;
    private int initialization_;
    @java.lang.Override
    public boolean hasInitialization() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    @java.lang.Override
    public int getInitialization() {
      return initialization_;
    }
    private void setInitialization(int value) {
      bitField0_ |= 0x00000008;
      initialization_ = value;
    }
    private void clearInitialization() {
      bitField0_ = (bitField0_ & ~0x00000008);
      initialization_ = 0;
    }

    public static ReconnectCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReconnectCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReconnectCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReconnectCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReconnectCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReconnectCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReconnectCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ReconnectCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReconnectCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ReconnectCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReconnectCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ReconnectCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ReconnectCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ReconnectCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
              "shareMode_",
              "preferredProtocols_",
              "initialization_",
            };
            String info =
                "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\u0004\u0001\u1506\0\u0002\u1506\u0001\u0003\u1506\u0002\u0004\u1506\u0003";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<ReconnectCall> parser = PARSER;
          if (parser == null) {
            synchronized (ReconnectCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ReconnectCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final ReconnectCall DEFAULT_INSTANCE;
    private static volatile Parser<ReconnectCall> PARSER;
    static {
      ReconnectCall defaultInstance = new ReconnectCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          ReconnectCall.class, defaultInstance);
    }

    public static ReconnectCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<ReconnectCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                ReconnectCall, Builder> implements
            ReconnectCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }

      @java.lang.Override
      public boolean hasShareMode() {
        return instance.hasShareMode();
      }
      @java.lang.Override
      public int getShareMode() {
        return instance.getShareMode();
      }
      public Builder setShareMode(int value) {
        copyOnWrite();
        instance.setShareMode(value);
        return this;
      }
      public Builder clearShareMode() {
        copyOnWrite();
        instance.clearShareMode();
        return this;
      }

      @java.lang.Override
      public boolean hasPreferredProtocols() {
        return instance.hasPreferredProtocols();
      }
      @java.lang.Override
      public int getPreferredProtocols() {
        return instance.getPreferredProtocols();
      }
      public Builder setPreferredProtocols(int value) {
        copyOnWrite();
        instance.setPreferredProtocols(value);
        return this;
      }
      public Builder clearPreferredProtocols() {
        copyOnWrite();
        instance.clearPreferredProtocols();
        return this;
      }

      @java.lang.Override
      public boolean hasInitialization() {
        return instance.hasInitialization();
      }
      @java.lang.Override
      public int getInitialization() {
        return instance.getInitialization();
      }
      public Builder setInitialization(int value) {
        copyOnWrite();
        instance.setInitialization(value);
        return this;
      }
      public Builder clearInitialization() {
        copyOnWrite();
        instance.clearInitialization();
        return this;
      }
    }

  }
  public interface ReconnectCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();

    boolean hasShareMode();
    int getShareMode();

    boolean hasPreferredProtocols();
    int getPreferredProtocols();

    boolean hasInitialization();
    int getInitialization();
  }

  public static final class DisconnectCall extends
      GeneratedMessageLite<
          DisconnectCall, DisconnectCall.Builder> implements
      DisconnectCallOrBuilder {
    private DisconnectCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static final int DISPOSITION_FIELD_NUMBER = 2;
    private int disposition_;
    @java.lang.Override
    public boolean hasDisposition() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public int getDisposition() {
      return disposition_;
    }
    private void setDisposition(int value) {
      bitField0_ |= 0x00000002;
      disposition_ = value;
    }
    private void clearDisposition() {
      bitField0_ = (bitField0_ & ~0x00000002);
      disposition_ = 0;
    }

    public static DisconnectCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DisconnectCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DisconnectCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DisconnectCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DisconnectCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DisconnectCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DisconnectCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DisconnectCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DisconnectCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static DisconnectCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DisconnectCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DisconnectCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(DisconnectCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new DisconnectCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
              "disposition_",
            };
            String info =
                "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1506\0\u0002\u1506\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<DisconnectCall> parser = PARSER;
          if (parser == null) {
            synchronized (DisconnectCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<DisconnectCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final DisconnectCall DEFAULT_INSTANCE;
    private static volatile Parser<DisconnectCall> PARSER;
    static {
      DisconnectCall defaultInstance = new DisconnectCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          DisconnectCall.class, defaultInstance);
    }

    public static DisconnectCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<DisconnectCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                DisconnectCall, Builder> implements
            DisconnectCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }

      @java.lang.Override
      public boolean hasDisposition() {
        return instance.hasDisposition();
      }
      @java.lang.Override
      public int getDisposition() {
        return instance.getDisposition();
      }
      public Builder setDisposition(int value) {
        copyOnWrite();
        instance.setDisposition(value);
        return this;
      }
      public Builder clearDisposition() {
        copyOnWrite();
        instance.clearDisposition();
        return this;
      }
    }

  }
  public interface DisconnectCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();

    boolean hasDisposition();
    int getDisposition();
  }

  public static final class BeginTransactionCall extends
      GeneratedMessageLite<
          BeginTransactionCall, BeginTransactionCall.Builder> implements
      BeginTransactionCallOrBuilder {
    private BeginTransactionCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static BeginTransactionCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static BeginTransactionCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static BeginTransactionCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static BeginTransactionCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static BeginTransactionCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static BeginTransactionCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static BeginTransactionCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static BeginTransactionCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static BeginTransactionCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static BeginTransactionCall parseDelimitedFrom(InputStream input,
        ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static BeginTransactionCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static BeginTransactionCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(BeginTransactionCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new BeginTransactionCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
            };
            String info =
                "\u0001\u0001\0\u0001\u0001\u0001\u0001\0\0\u0001\u0001\u1506\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<BeginTransactionCall> parser = PARSER;
          if (parser == null) {
            synchronized (BeginTransactionCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<BeginTransactionCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final BeginTransactionCall DEFAULT_INSTANCE;
    private static volatile Parser<BeginTransactionCall> PARSER;
    static {
      BeginTransactionCall defaultInstance = new BeginTransactionCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          BeginTransactionCall.class, defaultInstance);
    }

    public static BeginTransactionCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<BeginTransactionCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                BeginTransactionCall, Builder> implements
            BeginTransactionCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }
    }

  }
  public interface BeginTransactionCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();
  }

  public static final class EndTransactionCall extends
      GeneratedMessageLite<
          EndTransactionCall, EndTransactionCall.Builder> implements
      EndTransactionCallOrBuilder {
    private EndTransactionCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static final int DISPOSITION_FIELD_NUMBER = 2;
    private int disposition_;
    @java.lang.Override
    public boolean hasDisposition() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public int getDisposition() {
      return disposition_;
    }
    private void setDisposition(int value) {
      bitField0_ |= 0x00000002;
      disposition_ = value;
    }
    private void clearDisposition() {
      bitField0_ = (bitField0_ & ~0x00000002);
      disposition_ = 0;
    }

    public static EndTransactionCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EndTransactionCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EndTransactionCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EndTransactionCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EndTransactionCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EndTransactionCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EndTransactionCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EndTransactionCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EndTransactionCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static EndTransactionCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EndTransactionCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EndTransactionCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(EndTransactionCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new EndTransactionCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
              "disposition_",
            };
            String info =
                "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1506\0\u0002\u1506\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<EndTransactionCall> parser = PARSER;
          if (parser == null) {
            synchronized (EndTransactionCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<EndTransactionCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final EndTransactionCall DEFAULT_INSTANCE;
    private static volatile Parser<EndTransactionCall> PARSER;
    static {
      EndTransactionCall defaultInstance = new EndTransactionCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          EndTransactionCall.class, defaultInstance);
    }

    public static EndTransactionCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<EndTransactionCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                EndTransactionCall, Builder> implements
            EndTransactionCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }

      @java.lang.Override
      public boolean hasDisposition() {
        return instance.hasDisposition();
      }
      @java.lang.Override
      public int getDisposition() {
        return instance.getDisposition();
      }
      public Builder setDisposition(int value) {
        copyOnWrite();
        instance.setDisposition(value);
        return this;
      }
      public Builder clearDisposition() {
        copyOnWrite();
        instance.clearDisposition();
        return this;
      }
    }

  }
  public interface EndTransactionCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();

    boolean hasDisposition();
    int getDisposition();
  }

  public static final class StatusCall extends
      GeneratedMessageLite<
          StatusCall, StatusCall.Builder> implements
      StatusCallOrBuilder {
    private StatusCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static StatusCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StatusCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StatusCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StatusCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StatusCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StatusCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StatusCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static StatusCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static StatusCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static StatusCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static StatusCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static StatusCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(StatusCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new StatusCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
            };
            String info =
                "\u0001\u0001\0\u0001\u0001\u0001\u0001\0\0\u0001\u0001\u1506\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<StatusCall> parser = PARSER;
          if (parser == null) {
            synchronized (StatusCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<StatusCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final StatusCall DEFAULT_INSTANCE;
    private static volatile Parser<StatusCall> PARSER;
    static {
      StatusCall defaultInstance = new StatusCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          StatusCall.class, defaultInstance);
    }

    public static StatusCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<StatusCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                StatusCall, Builder> implements
            StatusCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }
    }

  }
  public interface StatusCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();
  }

  public static final class GetStatusChangeCall extends
      GeneratedMessageLite<
          GetStatusChangeCall, GetStatusChangeCall.Builder> implements
      GetStatusChangeCallOrBuilder {
    private GetStatusChangeCall() {
      readerNames_ = emptyProtobufList();
      currentStates_ = emptyIntList();
    }
    private int bitField0_;
    public static final int TIMEOUT_FIELD_NUMBER = 1;
    private int timeout_;
    @java.lang.Override
    public boolean hasTimeout() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getTimeout() {
      return timeout_;
    }
    private void setTimeout(int value) {
      bitField0_ |= 0x00000001;
      timeout_ = value;
    }
    private void clearTimeout() {
      bitField0_ = (bitField0_ & ~0x00000001);
      timeout_ = 0;
    }

    public static final int READERNAMES_FIELD_NUMBER = 2;
    private Internal.ProtobufList<String> readerNames_;
    @java.lang.Override
    public List<String>
        getReaderNamesList() {
      return readerNames_;
    }
    @java.lang.Override
    public int getReaderNamesCount() {
      return readerNames_.size();
    }
    @java.lang.Override
    public String getReaderNames(int index) {
      return readerNames_.get(index);
    }
    @java.lang.Override
    public ByteString
        getReaderNamesBytes(int index) {
      return ByteString.copyFromUtf8(
          readerNames_.get(index));
    }
    private void ensureReaderNamesIsMutable() {
      Internal.ProtobufList<String> tmp = readerNames_;
      if (!tmp.isModifiable()) {
        readerNames_ =
            GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setReaderNames(
        int index, String value) {
      value.getClass();
      ensureReaderNamesIsMutable();
      readerNames_.set(index, value);
    }
    private void addReaderNames(
        String value) {
      value.getClass();
      ensureReaderNamesIsMutable();
      readerNames_.add(value);
    }
    private void addAllReaderNames(
        Iterable<String> values) {
      ensureReaderNamesIsMutable();
      AbstractMessageLite.addAll(
          values, readerNames_);
    }
    private void clearReaderNames() {
      readerNames_ = emptyProtobufList();
    }
    private void addReaderNamesBytes(
        ByteString value) {
      ensureReaderNamesIsMutable();
      readerNames_.add(value.toStringUtf8());
    }

    public static final int CURRENTSTATES_FIELD_NUMBER = 3;
    private Internal.IntList currentStates_;
    @java.lang.Override
    public List<Integer>
        getCurrentStatesList() {
      return currentStates_;
    }
    @java.lang.Override
    public int getCurrentStatesCount() {
      return currentStates_.size();
    }
    @java.lang.Override
    public int getCurrentStates(int index) {
      return currentStates_.getInt(index);
    }
    private void ensureCurrentStatesIsMutable() {
      Internal.IntList tmp = currentStates_;
      if (!tmp.isModifiable()) {
        currentStates_ =
            GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setCurrentStates(
        int index, int value) {
      ensureCurrentStatesIsMutable();
      currentStates_.setInt(index, value);
    }
    private void addCurrentStates(int value) {
      ensureCurrentStatesIsMutable();
      currentStates_.addInt(value);
    }
    private void addAllCurrentStates(
        Iterable<? extends Integer> values) {
      ensureCurrentStatesIsMutable();
      AbstractMessageLite.addAll(
          values, currentStates_);
    }
    private void clearCurrentStates() {
      currentStates_ = emptyIntList();
    }

    public static GetStatusChangeCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetStatusChangeCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetStatusChangeCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetStatusChangeCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetStatusChangeCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetStatusChangeCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetStatusChangeCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetStatusChangeCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static GetStatusChangeCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static GetStatusChangeCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static GetStatusChangeCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetStatusChangeCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(GetStatusChangeCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new GetStatusChangeCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "timeout_",
              "readerNames_",
              "currentStates_",
            };
            String info =
                "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\u0002\u0001\u0001\u1506\0\u0002\u001a\u0003\u0018";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<GetStatusChangeCall> parser = PARSER;
          if (parser == null) {
            synchronized (GetStatusChangeCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<GetStatusChangeCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final GetStatusChangeCall DEFAULT_INSTANCE;
    private static volatile Parser<GetStatusChangeCall> PARSER;
    static {
      GetStatusChangeCall defaultInstance = new GetStatusChangeCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          GetStatusChangeCall.class, defaultInstance);
    }

    public static GetStatusChangeCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<GetStatusChangeCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                GetStatusChangeCall, Builder> implements
            GetStatusChangeCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasTimeout() {
        return instance.hasTimeout();
      }
      @java.lang.Override
      public int getTimeout() {
        return instance.getTimeout();
      }
      public Builder setTimeout(int value) {
        copyOnWrite();
        instance.setTimeout(value);
        return this;
      }
      public Builder clearTimeout() {
        copyOnWrite();
        instance.clearTimeout();
        return this;
      }

      @java.lang.Override
      public List<String>
          getReaderNamesList() {
        return Collections.unmodifiableList(
            instance.getReaderNamesList());
      }
      @java.lang.Override
      public int getReaderNamesCount() {
        return instance.getReaderNamesCount();
      }
      @java.lang.Override
      public String getReaderNames(int index) {
        return instance.getReaderNames(index);
      }
      @java.lang.Override
      public ByteString
          getReaderNamesBytes(int index) {
        return instance.getReaderNamesBytes(index);
      }
      public Builder setReaderNames(
          int index, String value) {
        copyOnWrite();
        instance.setReaderNames(index, value);
        return this;
      }
      public Builder addReaderNames(
          String value) {
        copyOnWrite();
        instance.addReaderNames(value);
        return this;
      }
      public Builder addAllReaderNames(
          Iterable<String> values) {
        copyOnWrite();
        instance.addAllReaderNames(values);
        return this;
      }
      public Builder clearReaderNames() {
        copyOnWrite();
        instance.clearReaderNames();
        return this;
      }
      public Builder addReaderNamesBytes(
          ByteString value) {
        copyOnWrite();
        instance.addReaderNamesBytes(value);
        return this;
      }

      @java.lang.Override
      public List<Integer>
          getCurrentStatesList() {
        return Collections.unmodifiableList(
            instance.getCurrentStatesList());
      }
      @java.lang.Override
      public int getCurrentStatesCount() {
        return instance.getCurrentStatesCount();
      }
      @java.lang.Override
      public int getCurrentStates(int index) {
        return instance.getCurrentStates(index);
      }
      public Builder setCurrentStates(
          int index, int value) {
        copyOnWrite();
        instance.setCurrentStates(index, value);
        return this;
      }
      public Builder addCurrentStates(int value) {
        copyOnWrite();
        instance.addCurrentStates(value);
        return this;
      }
      public Builder addAllCurrentStates(
          Iterable<? extends Integer> values) {
        copyOnWrite();
        instance.addAllCurrentStates(values);
        return this;
      }
      public Builder clearCurrentStates() {
        copyOnWrite();
        instance.clearCurrentStates();
        return this;
      }
    }

  }
  public interface GetStatusChangeCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasTimeout();
    int getTimeout();

    List<String>
        getReaderNamesList();
    int getReaderNamesCount();
    String getReaderNames(int index);
    ByteString
        getReaderNamesBytes(int index);

    List<Integer> getCurrentStatesList();
    int getCurrentStatesCount();
    int getCurrentStates(int index);
  }

  public static final class CancelCall extends
      GeneratedMessageLite<
          CancelCall, CancelCall.Builder> implements
      CancelCallOrBuilder {
    private static final CancelCall DEFAULT_INSTANCE;
    private static volatile Parser<CancelCall> PARSER;
    static {
      CancelCall defaultInstance = new CancelCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          CancelCall.class, defaultInstance);
    }

    private CancelCall() {
    }

    public static CancelCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CancelCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CancelCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CancelCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CancelCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CancelCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CancelCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CancelCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CancelCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CancelCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CancelCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CancelCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CancelCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new CancelCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = null;
            String info =
                "\u0001\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<CancelCall> parser = PARSER;
          if (parser == null) {
            synchronized (CancelCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<CancelCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static CancelCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<CancelCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                CancelCall, Builder> implements
            CancelCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }

  }
  public interface CancelCallOrBuilder extends
      MessageLiteOrBuilder {
  }

  public static final class GetAttribCall extends
      GeneratedMessageLite<
          GetAttribCall, GetAttribCall.Builder> implements
      GetAttribCallOrBuilder {
    private GetAttribCall() {
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static final int ATTRIBUTEID_FIELD_NUMBER = 2;
    private int attributeId_;
    @java.lang.Override
    public boolean hasAttributeId() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public int getAttributeId() {
      return attributeId_;
    }
    private void setAttributeId(int value) {
      bitField0_ |= 0x00000002;
      attributeId_ = value;
    }
    private void clearAttributeId() {
      bitField0_ = (bitField0_ & ~0x00000002);
      attributeId_ = 0;
    }

    public static GetAttribCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetAttribCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetAttribCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetAttribCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetAttribCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetAttribCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetAttribCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetAttribCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static GetAttribCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static GetAttribCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static GetAttribCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetAttribCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(GetAttribCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new GetAttribCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
              "attributeId_",
            };
            String info =
                "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1506\0\u0002\u1506\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<GetAttribCall> parser = PARSER;
          if (parser == null) {
            synchronized (GetAttribCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<GetAttribCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final GetAttribCall DEFAULT_INSTANCE;
    private static volatile Parser<GetAttribCall> PARSER;
    static {
      GetAttribCall defaultInstance = new GetAttribCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          GetAttribCall.class, defaultInstance);
    }

    public static GetAttribCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<GetAttribCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                GetAttribCall, Builder> implements
            GetAttribCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }

      @java.lang.Override
      public boolean hasAttributeId() {
        return instance.hasAttributeId();
      }
      @java.lang.Override
      public int getAttributeId() {
        return instance.getAttributeId();
      }
      public Builder setAttributeId(int value) {
        copyOnWrite();
        instance.setAttributeId(value);
        return this;
      }
      public Builder clearAttributeId() {
        copyOnWrite();
        instance.clearAttributeId();
        return this;
      }
    }

  }
  public interface GetAttribCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();

    boolean hasAttributeId();
    int getAttributeId();
  }

  public static final class TransmitCall extends
      GeneratedMessageLite<
          TransmitCall, TransmitCall.Builder> implements
      TransmitCallOrBuilder {
    private TransmitCall() {
      sendBuffer_ = ByteString.EMPTY;
    }
    private int bitField0_;
    public static final int CARD_FIELD_NUMBER = 1;
    private int card_;
    @java.lang.Override
    public boolean hasCard() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public int getCard() {
      return card_;
    }
    private void setCard(int value) {
      bitField0_ |= 0x00000001;
      card_ = value;
    }
    private void clearCard() {
      bitField0_ = (bitField0_ & ~0x00000001);
      card_ = 0;
    }

    public static final int SENDBUFFER_FIELD_NUMBER = 2;
    private ByteString sendBuffer_;
    @java.lang.Override
    public boolean hasSendBuffer() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public ByteString getSendBuffer() {
      return sendBuffer_;
    }
    private void setSendBuffer(ByteString value) {
      value.getClass();
      bitField0_ |= 0x00000002;
      sendBuffer_ = value;
    }
    private void clearSendBuffer() {
      bitField0_ = (bitField0_ & ~0x00000002);
      sendBuffer_ = getDefaultInstance().getSendBuffer();
    }

    public static final int REQUEST_FIELD_NUMBER = 3;
    private PcscPci.PciRequest request_;
    @java.lang.Override
    public boolean hasRequest() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @java.lang.Override
    public PcscPci.PciRequest getRequest() {
      return request_ == null ? PcscPci.PciRequest.getDefaultInstance() : request_;
    }
    private void setRequest(PcscPci.PciRequest value) {
      value.getClass();
      request_ = value;
      bitField0_ |= 0x00000004;
    }
    private void mergeRequest(PcscPci.PciRequest value) {
      value.getClass();
      if (request_ != null &&
          request_ != PcscPci.PciRequest.getDefaultInstance()) {
        request_ =
          PcscPci.PciRequest.newBuilder(request_).mergeFrom(value).buildPartial();
      } else {
        request_ = value;
      }
      bitField0_ |= 0x00000004;
    }
    private void clearRequest() {
      request_ = null;
      bitField0_ = (bitField0_ & ~0x00000004);
    }

    public static TransmitCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransmitCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TransmitCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransmitCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TransmitCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransmitCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TransmitCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TransmitCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TransmitCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static TransmitCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TransmitCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TransmitCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(TransmitCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new TransmitCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "card_",
              "sendBuffer_",
              "request_",
            };
            String info =
                "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0003\u0001\u1506\0\u0002\u150a\u0001\u0003\u1509\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<TransmitCall> parser = PARSER;
          if (parser == null) {
            synchronized (TransmitCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<TransmitCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final TransmitCall DEFAULT_INSTANCE;
    private static volatile Parser<TransmitCall> PARSER;
    static {
      TransmitCall defaultInstance = new TransmitCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          TransmitCall.class, defaultInstance);
    }

    public static TransmitCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<TransmitCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                TransmitCall, Builder> implements
            TransmitCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasCard() {
        return instance.hasCard();
      }
      @java.lang.Override
      public int getCard() {
        return instance.getCard();
      }
      public Builder setCard(int value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
      }
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }

      @java.lang.Override
      public boolean hasSendBuffer() {
        return instance.hasSendBuffer();
      }
      @java.lang.Override
      public ByteString getSendBuffer() {
        return instance.getSendBuffer();
      }
      public Builder setSendBuffer(ByteString value) {
        copyOnWrite();
        instance.setSendBuffer(value);
        return this;
      }
      public Builder clearSendBuffer() {
        copyOnWrite();
        instance.clearSendBuffer();
        return this;
      }

      @java.lang.Override
      public boolean hasRequest() {
        return instance.hasRequest();
      }
      @java.lang.Override
      public PcscPci.PciRequest getRequest() {
        return instance.getRequest();
      }
      public Builder setRequest(PcscPci.PciRequest value) {
        copyOnWrite();
        instance.setRequest(value);
        return this;
      }
      public Builder setRequest(
          PcscPci.PciRequest.Builder builderForValue) {
        copyOnWrite();
        instance.setRequest(builderForValue.build());
        return this;
      }
      public Builder mergeRequest(PcscPci.PciRequest value) {
        copyOnWrite();
        instance.mergeRequest(value);
        return this;
      }
      public Builder clearRequest() {
        copyOnWrite();
        instance.clearRequest();
        return this;
      }
    }

  }
  public interface TransmitCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasCard();
    int getCard();

    boolean hasSendBuffer();
    ByteString getSendBuffer();

    boolean hasRequest();
    PcscPci.PciRequest getRequest();
  }

  public static final class ListReadersCall extends
      GeneratedMessageLite<
          ListReadersCall, ListReadersCall.Builder> implements
      ListReadersCallOrBuilder {
    private ListReadersCall() {
      readersGroups_ = emptyProtobufList();
    }
    public static final int READERSGROUPS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> readersGroups_;
    @java.lang.Override
    public List<String>
        getReadersGroupsList() {
      return readersGroups_;
    }
    @java.lang.Override
    public int getReadersGroupsCount() {
      return readersGroups_.size();
    }
    @java.lang.Override
    public String getReadersGroups(int index) {
      return readersGroups_.get(index);
    }
    @java.lang.Override
    public ByteString
        getReadersGroupsBytes(int index) {
      return ByteString.copyFromUtf8(
          readersGroups_.get(index));
    }
    private void ensureReadersGroupsIsMutable() {
      Internal.ProtobufList<String> tmp = readersGroups_;
      if (!tmp.isModifiable()) {
        readersGroups_ =
            GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setReadersGroups(
        int index, String value) {
      value.getClass();
      ensureReadersGroupsIsMutable();
      readersGroups_.set(index, value);
    }
    private void addReadersGroups(
        String value) {
      value.getClass();
      ensureReadersGroupsIsMutable();
      readersGroups_.add(value);
    }
    private void addAllReadersGroups(
        Iterable<String> values) {
      ensureReadersGroupsIsMutable();
      AbstractMessageLite.addAll(
          values, readersGroups_);
    }
    private void clearReadersGroups() {
      readersGroups_ = emptyProtobufList();
    }
    private void addReadersGroupsBytes(
        ByteString value) {
      ensureReadersGroupsIsMutable();
      readersGroups_.add(value.toStringUtf8());
    }

    public static ListReadersCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ListReadersCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ListReadersCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ListReadersCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ListReadersCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ListReadersCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ListReadersCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ListReadersCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ListReadersCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ListReadersCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ListReadersCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ListReadersCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ListReadersCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ListReadersCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "readersGroups_",
            };
            String info =
                "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001a";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<ListReadersCall> parser = PARSER;
          if (parser == null) {
            synchronized (ListReadersCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ListReadersCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final ListReadersCall DEFAULT_INSTANCE;
    private static volatile Parser<ListReadersCall> PARSER;
    static {
      ListReadersCall defaultInstance = new ListReadersCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          ListReadersCall.class, defaultInstance);
    }

    public static ListReadersCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<ListReadersCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                ListReadersCall, Builder> implements
            ListReadersCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public List<String>
          getReadersGroupsList() {
        return Collections.unmodifiableList(
            instance.getReadersGroupsList());
      }
      @java.lang.Override
      public int getReadersGroupsCount() {
        return instance.getReadersGroupsCount();
      }
      @java.lang.Override
      public String getReadersGroups(int index) {
        return instance.getReadersGroups(index);
      }
      @java.lang.Override
      public ByteString
          getReadersGroupsBytes(int index) {
        return instance.getReadersGroupsBytes(index);
      }
      public Builder setReadersGroups(
          int index, String value) {
        copyOnWrite();
        instance.setReadersGroups(index, value);
        return this;
      }
      public Builder addReadersGroups(
          String value) {
        copyOnWrite();
        instance.addReadersGroups(value);
        return this;
      }
      public Builder addAllReadersGroups(
          Iterable<String> values) {
        copyOnWrite();
        instance.addAllReadersGroups(values);
        return this;
      }
      public Builder clearReadersGroups() {
        copyOnWrite();
        instance.clearReadersGroups();
        return this;
      }
      public Builder addReadersGroupsBytes(
          ByteString value) {
        copyOnWrite();
        instance.addReadersGroupsBytes(value);
        return this;
      }
    }

  }
  public interface ListReadersCallOrBuilder extends
      MessageLiteOrBuilder {

    List<String>
        getReadersGroupsList();
    int getReadersGroupsCount();
    String getReadersGroups(int index);
    ByteString
        getReadersGroupsBytes(int index);
  }

  public static final class SaveKeyCall extends
      GeneratedMessageLite<
          SaveKeyCall, SaveKeyCall.Builder> implements
      SaveKeyCallOrBuilder {
    private SaveKeyCall() {
      publicKey_ = "";
      keyString_ = "";
    }
    private int bitField0_;
    public static final int PUBLICKEY_FIELD_NUMBER = 1;
    private String publicKey_;
    @java.lang.Override
    public boolean hasPublicKey() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public String getPublicKey() {
      return publicKey_;
    }
    @java.lang.Override
    public ByteString
        getPublicKeyBytes() {
      return ByteString.copyFromUtf8(publicKey_);
    }
    private void setPublicKey(
        String value) {
      value.getClass();
      bitField0_ |= 0x00000001;
      publicKey_ = value;
    }
    private void clearPublicKey() {
      bitField0_ = (bitField0_ & ~0x00000001);
      publicKey_ = getDefaultInstance().getPublicKey();
    }
    private void setPublicKeyBytes(
        ByteString value) {
      publicKey_ = value.toStringUtf8();
      bitField0_ |= 0x00000001;
    }

    public static final int KEYSTRING_FIELD_NUMBER = 2;
    private String keyString_;
    @java.lang.Override
    public boolean hasKeyString() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @java.lang.Override
    public String getKeyString() {
      return keyString_;
    }
    @java.lang.Override
    public ByteString
        getKeyStringBytes() {
      return ByteString.copyFromUtf8(keyString_);
    }
    private void setKeyString(
        String value) {
      value.getClass();
      bitField0_ |= 0x00000002;
      keyString_ = value;
    }
    private void clearKeyString() {
      bitField0_ = (bitField0_ & ~0x00000002);
      keyString_ = getDefaultInstance().getKeyString();
    }
    private void setKeyStringBytes(
        ByteString value) {
      keyString_ = value.toStringUtf8();
      bitField0_ |= 0x00000002;
    }

    public static SaveKeyCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static SaveKeyCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static SaveKeyCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static SaveKeyCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static SaveKeyCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static SaveKeyCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static SaveKeyCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static SaveKeyCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static SaveKeyCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static SaveKeyCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static SaveKeyCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static SaveKeyCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(SaveKeyCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new SaveKeyCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "publicKey_",
              "keyString_",
            };
            String info =
                "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1508\0\u0002\u1508\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<SaveKeyCall> parser = PARSER;
          if (parser == null) {
            synchronized (SaveKeyCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<SaveKeyCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final SaveKeyCall DEFAULT_INSTANCE;
    private static volatile Parser<SaveKeyCall> PARSER;
    static {
      SaveKeyCall defaultInstance = new SaveKeyCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          SaveKeyCall.class, defaultInstance);
    }

    public static SaveKeyCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<SaveKeyCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                SaveKeyCall, Builder> implements
            SaveKeyCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasPublicKey() {
        return instance.hasPublicKey();
      }
      @java.lang.Override
      public String getPublicKey() {
        return instance.getPublicKey();
      }
      @java.lang.Override
      public ByteString
          getPublicKeyBytes() {
        return instance.getPublicKeyBytes();
      }
      public Builder setPublicKey(
          String value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
      }
      public Builder clearPublicKey() {
        copyOnWrite();
        instance.clearPublicKey();
        return this;
      }
      public Builder setPublicKeyBytes(
          ByteString value) {
        copyOnWrite();
        instance.setPublicKeyBytes(value);
        return this;
      }

      @java.lang.Override
      public boolean hasKeyString() {
        return instance.hasKeyString();
      }
      @java.lang.Override
      public String getKeyString() {
        return instance.getKeyString();
      }
      @java.lang.Override
      public ByteString
          getKeyStringBytes() {
        return instance.getKeyStringBytes();
      }
      public Builder setKeyString(
          String value) {
        copyOnWrite();
        instance.setKeyString(value);
        return this;
      }
      public Builder clearKeyString() {
        copyOnWrite();
        instance.clearKeyString();
        return this;
      }
      public Builder setKeyStringBytes(
          ByteString value) {
        copyOnWrite();
        instance.setKeyStringBytes(value);
        return this;
      }
    }

  }
  public interface SaveKeyCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasPublicKey();
    String getPublicKey();
    ByteString
        getPublicKeyBytes();

    boolean hasKeyString();
    String getKeyString();
    ByteString
        getKeyStringBytes();
  }

  public static final class ReadKeyCall extends
      GeneratedMessageLite<
          ReadKeyCall, ReadKeyCall.Builder> implements
      ReadKeyCallOrBuilder {
    private ReadKeyCall() {
      publicKey_ = "";
    }
    private int bitField0_;
    public static final int PUBLICKEY_FIELD_NUMBER = 1;
    private String publicKey_;
    @java.lang.Override
    public boolean hasPublicKey() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @java.lang.Override
    public String getPublicKey() {
      return publicKey_;
    }
    @java.lang.Override
    public ByteString
        getPublicKeyBytes() {
      return ByteString.copyFromUtf8(publicKey_);
    }
    private void setPublicKey(
        String value) {
      value.getClass();
      bitField0_ |= 0x00000001;
      publicKey_ = value;
    }
    private void clearPublicKey() {
      bitField0_ = (bitField0_ & ~0x00000001);
      publicKey_ = getDefaultInstance().getPublicKey();
    }
    private void setPublicKeyBytes(
        ByteString value) {
      publicKey_ = value.toStringUtf8();
      bitField0_ |= 0x00000001;
    }

    public static ReadKeyCall parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReadKeyCall parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReadKeyCall parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReadKeyCall parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReadKeyCall parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ReadKeyCall parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ReadKeyCall parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ReadKeyCall parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReadKeyCall parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ReadKeyCall parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ReadKeyCall parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ReadKeyCall parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ReadKeyCall prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ReadKeyCall();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "publicKey_",
            };
            String info =
                "\u0001\u0001\0\u0001\u0001\u0001\u0001\0\0\u0001\u0001\u1508\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<ReadKeyCall> parser = PARSER;
          if (parser == null) {
            synchronized (ReadKeyCall.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ReadKeyCall>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return memoizedIsInitialized;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }


    private static final ReadKeyCall DEFAULT_INSTANCE;
    private static volatile Parser<ReadKeyCall> PARSER;
    static {
      ReadKeyCall defaultInstance = new ReadKeyCall();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          ReadKeyCall.class, defaultInstance);
    }

    public static ReadKeyCall getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<ReadKeyCall> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }


    public static final class Builder extends
            GeneratedMessageLite.Builder<
                ReadKeyCall, Builder> implements
            ReadKeyCallOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public boolean hasPublicKey() {
        return instance.hasPublicKey();
      }
      @java.lang.Override
      public String getPublicKey() {
        return instance.getPublicKey();
      }
      @java.lang.Override
      public ByteString
          getPublicKeyBytes() {
        return instance.getPublicKeyBytes();
      }
      public Builder setPublicKey(
          String value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
      }
      public Builder clearPublicKey() {
        copyOnWrite();
        instance.clearPublicKey();
        return this;
      }
      public Builder setPublicKeyBytes(
          ByteString value) {
        copyOnWrite();
        instance.setPublicKeyBytes(value);
        return this;
      }
    }

  }
  public interface ReadKeyCallOrBuilder extends
      MessageLiteOrBuilder {

    boolean hasPublicKey();
    String getPublicKey();
    ByteString
        getPublicKeyBytes();
  }
}
