/*
 * Identifies a field for FieldWriter and EncoderContext: its name plus a raw map of its annotation
 * properties.
 */
package encoders;

import java.util.Map;

/** A field's name and its properties, keyed by annotation type. */
public final class FieldSpec {
  public final String name;
  public final Map properties;

  public FieldSpec(String name, Map properties) {
    this.name = name;
    this.properties = properties;
  }
}
