package encoders;

/** Writes a value as a message, field by field. */
public interface MessageEncoder<T> extends BaseEncoder<T, FieldWriter> {}
