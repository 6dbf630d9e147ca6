/*
 * Interface with no methods, so implementing it only tags a type.
 */
package com.zenvavio.transformer.configfiles;

public interface UserSelectableConfigObject {

}
