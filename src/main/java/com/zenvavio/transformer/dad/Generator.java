package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.tbeans.GenerateDataProperties;

/**
 * Supplies generated text for the GENERATOR format trait.
 */
public interface Generator
{
  /**
   * Generates data according to the props
   * @param props properties controlling the generation
   * @return generated data
   */
  public String generate(GenerateDataProperties props);
}
