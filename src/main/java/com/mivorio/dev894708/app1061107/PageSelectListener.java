/*
 * Callback that receives the position of a page once it has been selected.
 */
package com.mivorio.dev894708.app1061107;

public interface PageSelectListener
{
    void onPageSelected(int position);
}
