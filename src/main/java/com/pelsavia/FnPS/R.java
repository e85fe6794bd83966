package com.pelsavia.FnPS;

public final class R
{
    public R()
    {
        // R is a static resource helper class.
    }
}
