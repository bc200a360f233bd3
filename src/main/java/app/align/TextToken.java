package app.align;

import api.ElementNode;

public class TextToken implements ElementNode
{
    String text;
    protected int refCount = 1;

    @Override
    public final Object getData()
    {
        return text;
    }

    public TextToken(String txt)
    {
        text = txt.intern();
    }

    @Override
    public ElementNode merge(ElementNode other)
    {
        refCount++;
        return this;
    }

    @Override
    public String getName()
    {
        return text;
    }

    @Override
    public void normalize()
    {
        refCount = 0;
    }

    public final int getRefCount()
    {
        return refCount;
    }
}
