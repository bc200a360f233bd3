/*
 * Alignment token backed by a fixed string that counts how often it has been merged.
 */
package app.align;

public class TextToken implements AlignToken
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
        // Interning makes equal token strings share one instance.
        text = txt.intern();
    }

    @Override
    public AlignToken merge(AlignToken other)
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
