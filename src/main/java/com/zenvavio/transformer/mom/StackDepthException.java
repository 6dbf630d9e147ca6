/*
 * Reports that nesting went past a maximum depth, with a message that quotes the given limit as
 * levels.
 */
package com.zenvavio.transformer.mom;

public class StackDepthException extends ConfigurationRelatedRuntimeException
{
    public StackDepthException( int maxDepth)
    {
        super(makeMessage(maxDepth));
    }
    private static String makeMessage(int maxDepth)
    {
        return "Recursion too deep - reached a nested depth which exceeds the system maximum of " + maxDepth + " levels";
    }

}
