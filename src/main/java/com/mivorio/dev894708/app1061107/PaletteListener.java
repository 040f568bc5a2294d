/*
 * Subtype of BaseListener that adds no methods of its own.
 */
package com.mivorio.dev894708.app1061107;

public interface PaletteListener extends BaseListener
{
}
