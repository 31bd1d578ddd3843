/*
 * Wraps XML text as a value whose equality and hash follow the text, so two documents with equal
 * content, or both with null content, are equal.
 */
package com.quanoria.uv.amf;

/**
 * XML document carried as its text.
 */
public final class XMLDocument
{
    public final String content;

    public XMLDocument(final String content)
    {
        this.content = content;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (obj instanceof XMLDocument) && java.util.Objects.equals(this.content, ((XMLDocument) obj).content);
    }

    @Override
    public int hashCode()
    {
        return (this.content == null) ? 0 : this.content.hashCode();
    }
}
