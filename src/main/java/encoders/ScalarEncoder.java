package encoders;

import proto.encode.EncoderContext;

/** Writes a value as one scalar of the field it stands in. */
public interface ScalarEncoder<T> extends BaseEncoder<T, EncoderContext> {}
