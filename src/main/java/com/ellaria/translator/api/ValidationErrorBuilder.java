package com.ellaria.translator.api;

import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

import java.util.List;

/**
 * Turns the failures recorded in a MomNode tree or in exceptions into ValidationError values.
 * Every overload tags each result with the processing step and the key that produced it.
 */
public interface ValidationErrorBuilder {
  /**
   * Given a node and some processing metadata, extracts the exceptions from
   * the {@link MomNode} and return them as a {@link ValidationError}
   * object.
   *
   * @param root
   *          node to be extracted
   * @param originType
   *          type of processor that called build
   * @param originKey
   *          key of processor that called build
   * @return list of validation errors.
   */
  List<ValidationError> build(MomNode root, ValidationError.OriginType originType,
      String originKey);

  /**
   * Given a list of {@link MomNodeException}, converts them to a list
   * of {@link ValidationError}.
   *
   * @param exceptions
   *          exceptions to be converted
   * @param originType
   *          type of processor that called build
   * @param originKey
   *          key of processor that called build
   * @return list of validation errors.
   */
  List<ValidationError> build(List<MomNodeException> exceptions,
      ValidationError.OriginType originType, String originKey);

  /**
   * Given a {@link MomNodeException}, and some processing meta data, converts
   * them to a {@link ValidationError} object.
   *
   * @param exception
   *          exception to be converted
   * @param originType
   *          type of processor that called build
   * @param originKey
   *          key of processor that called build
   * @return the validation error.
   */
  ValidationError build(MomNodeException exception, ValidationError.OriginType originType,
      String originKey);
}
