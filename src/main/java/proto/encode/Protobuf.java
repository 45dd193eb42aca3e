package proto.encode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a field's protobuf properties; ProtobufConfig is its runtime instance. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Protobuf {}
