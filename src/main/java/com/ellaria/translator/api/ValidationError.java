package com.ellaria.translator.api;

import com.ellaria.translator.util.RegularExpressionUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Describes one validation failure and where it came from. The node paths are mutable only through
 * removePrefix, and every other field is fixed at construction.
 */
public class ValidationError {
  /**
  * An enum indicating what part of the processing the validation
  * error originated from.
  */
  public enum OriginType {
    /**
     * This value is used when the origin of the error is not known.
     */
    UNDEFINED,
    PARSE_MESSAGE,
    APPLY_VALIDATION_RULE_SET,
    APPLY_ENRICHMENT_RULE_SET,
    APPLY_MAPPING,
    EVALUATE_CONDITION;
  }

  /**
   * Pattern used to remove the element prefix from node paths.
   */
  private static final Pattern REMOVE_PREFIX_PATTERN =
      Pattern.compile("[A-Za-z\\d]+?:");
  /**
   * Optional fields are expected to be non-null and set to Optional.empty() when they are absent;
   * originKey, however, may be null.
   */
  private final String errorCode;
  private final String message;
  private final Optional<String> nodeValue;
  private final String originKey;
  private final OriginType originType;
  private final Optional<String> constraintName;
  private String mainNodePath;
  private List<String> relatedNodePaths;

  /**
   * Creates a validation error.
   *
   * @param errorCode
   *          validation error code.
   * @param message
   *          validation error message.
   * @param mainNodePath
   *          main node associated with the error.
   * @param relatedNodePaths
   *          related node paths.
   * @param nodeValue
   *          value of the violating node, if present.
   * @param originType
   *          the type of originating processor.
   * @param originKey
   *          the key of the processing used,
   *          null if not applicable.
   * @param constraintName
   *          the name of the constraint that triggered this error,
   *          empty if not applicable
   */
  public ValidationError(String errorCode, String message, String mainNodePath,
      List<String> relatedNodePaths, Optional<String> nodeValue,
      OriginType originType, String originKey, Optional<String> constraintName) {
    this.errorCode = errorCode;
    this.message = message;
    this.mainNodePath = mainNodePath;
    // The caller's list is stored without a copy until removePrefix replaces it with a new list.
    this.relatedNodePaths = relatedNodePaths;
    this.nodeValue = nodeValue;
    this.originKey = originKey;
    this.originType = originType;
    this.constraintName = constraintName;
  }

  /**
   * Compatibility constructor that creates a ValidationError without
   * constraintName.
   */
  @Deprecated
  public ValidationError(String errorCode, String message, String mainNodePath,
      List<String> relatedNodePaths, Optional<String> nodeValue,
      OriginType originType, String originKey) {
    // Defaults the constraint name to empty so that older callers keep working.
    this(errorCode, message, mainNodePath, relatedNodePaths, nodeValue,
        originType, originKey, Optional.empty());
  }

  /**
   * Returns the error code.
   *
   * @return error code.
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the error message.
   *
   * @return error message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Returns associated main node.
   *
   * @return main node.
   */
  public String getMainNodePath() {
    return mainNodePath;
  }

  /**
   * Returns related node paths.
   *
   * @return list of related node paths, if any.
   */
  public List<String> getRelatedNodePaths() {
    return relatedNodePaths;
  }

  /**
   * Returns value of the violating node, if present.
   *
   * @return value of the originating node or empty.
   */
  public Optional<String> getNodeValue() {
    return nodeValue;
  }

  /**
   * Returns the key of the processor that caused the error.
   *
   * @return the key of the processor that caused the error.
   */
  public String getOriginKey() {
    return originKey;
  }

  /**
   * Returns the type of processor type that caused the error.
   *
   * @return the type of processor type that caused the error.
   */
  public OriginType getOriginType() {
    return originType;
  }

  /**
   * The name of the constraint that triggered this
   * validation error.
   *
   * @return The name of the constraint that triggered this
   *   validation error.
   */
  public Optional<String> getConstraintName() {
    return constraintName;
  }

  /**
   * Removes prefixes from main node path and related node paths.
   *
   * @return object itself.
   * @throws IllegalStateException
   *           if the prefixes could not be removed
   */
  public ValidationError removePrefix() throws IllegalStateException {
    // A reluctant match removes each alphanumeric "prefix:" run. For example, "ns:Doc/ns:Id"
    // becomes "Doc/Id". The matcher is time-limited (1000 as passed here), and
    // IllegalStateException is the declared failure when a match cannot finish.
    Matcher matcher =
        RegularExpressionUtils.createMatcherWithTimeout(
            mainNodePath,
            REMOVE_PREFIX_PATTERN,
            1000);
    // Calling this method twice is harmless because a second pass finds no prefixes. A null
    // mainNodePath or relatedNodePaths is not guarded here.
    mainNodePath = matcher.replaceAll("");
    relatedNodePaths =
        relatedNodePaths
            .stream()
            .map(
                path -> {
                  Matcher relatedMatcher =
                      RegularExpressionUtils.createMatcherWithTimeout(
                          path,
                          REMOVE_PREFIX_PATTERN,
                          1000);
                  return relatedMatcher.replaceAll("");
                })
            .collect(Collectors.toList());
    return this;
  }

  /**
   * Both hashCode and equals read the mutable paths, so calling removePrefix on an error stored in
   * a HashSet changes its hash and the set can no longer find it.
   */
  @Override
  public int hashCode() {
    return Objects.hash(errorCode, message, mainNodePath, nodeValue,
        relatedNodePaths, originType, originKey, constraintName);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof ValidationError) {
      ValidationError ve = (ValidationError) o;
      return Objects.equals(errorCode, ve.errorCode)
          && Objects.equals(message, ve.message)
          && Objects.equals(mainNodePath, ve.mainNodePath)
          && Objects.equals(nodeValue, ve.nodeValue)
          && Objects.equals(relatedNodePaths, ve.relatedNodePaths)
          && Objects.equals(originType, ve.originType)
          && Objects.equals(originKey, ve.originKey)
          && Objects.equals(constraintName, ve.constraintName);
    }

    return false;
  }
}
