package com.zenvavio.transformer.dad;

/** class to represent keys to traits that are specific to format specification objects */
public class FormatSpecificationTraitKey<T>
{
  /** key to a trait represented by {@link Generator} */
  public static final FormatSpecificationTraitKey<Generator> GENERATOR = new FormatSpecificationTraitKey<Generator>("Generated");
  /** key to a trait represented by an integer */
  public static final FormatSpecificationTraitKey<Integer> LINE_WIDTH = new FormatSpecificationTraitKey<Integer>("LineWidth");
  /** key to a trait represented by an integer */
  public static final FormatSpecificationTraitKey<Integer> MAX_LINES = new FormatSpecificationTraitKey<Integer>("MaxLines");
  /** key to a trait represented by an integer */
  public static final FormatSpecificationTraitKey<Integer> MIN_LINES = new FormatSpecificationTraitKey<Integer>("MinLines");
  /** key to a trait represented by a string */
  public static final FormatSpecificationTraitKey<String> DATE_FORMAT = new FormatSpecificationTraitKey<String>("DateFormat");
  /** key to a trait represented by a string */
  public static final FormatSpecificationTraitKey<String> PATTERN_STRING = new FormatSpecificationTraitKey<String>("Pattern");

  /** key to a trait XSD Qualifier */
  public static final FormatSpecificationTraitKey<String> QUALIFIER = new FormatSpecificationTraitKey<String>("Qualifier");
  /** key to a trait Tag */
  public static final FormatSpecificationTraitKey<String> TAG = new FormatSpecificationTraitKey<String>("Tag");


  
  /**
   * The text form of the key, as returned by toString; it may differ from the constant's name,
   * e.g. GENERATOR gives "Generated".
   */
  private final String key;

  /**
   * Private so the constants above are the only keys; comparing them by identity is enough.
   */
  private FormatSpecificationTraitKey(String key)
  {
    this.key = key;
  }

  /**
   * {@inheritDoc}
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return key;
  }
}
