/*
 * Lets callers fetch the placeholder from which a path obtains its context lazily.
 */
package com.zenvavio.transformer.mompath;

import com.zenvavio.transformer.mom.IMomPathContextPlaceholder;

public interface IWithPlaceholderContext {
    public IMomPathContextPlaceholder getContextPlaceholder();
}
