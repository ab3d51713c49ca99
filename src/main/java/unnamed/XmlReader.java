/*
 * Pulls XML apart character by character from a java.io.Reader: advance fills current from a block
 * buffer, folds CR and CRLF into LF and keeps line and column counts, while the other methods
 * classify what starts at current and read names, attribute values and text into the shared text
 * buffer. After setInput, one advance must precede any other call; then nextMarkupType says what
 * follows a '<', nextTokenType what follows inside a tag, and readName, readQuoted, readTextUntil
 * or skipMarkup consume the parts. Most methods start from the character already in current, while
 * expectChar, expectString and skipPast advance before comparing. The end of input and every
 * malformed construct surface as IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class XmlReader
{
    private Reader reader;
    /**
     * Read-ahead block, refilled whole from the reader once bufferPos reaches bufferLen.
     */
    private char[] buffer;
    private int bufferPos;
    private int bufferLen;
    /**
     * The character under examination, with CR already turned into LF.
     */
    public char current;
    /**
     * Set after a CR so that an LF right after it is dropped.
     */
    private boolean pendingCr;
    /**
     * line counts LFs from 0; column resets to 0 at each LF and counts the characters after it, so
     * the first character of a line has column 1.
     */
    private int line;
    private int column;
    /**
     * Shared result buffer: readName and collectWhitespace reset it, while readTextUntil and
     * readQuoted append to whatever it holds.
     */
    public CharBuffer text;

    public XmlReader()
    {
        // 8192 chars when at least 1 MiB is free, else 128.
        buffer = new char[(Runtime.getRuntime().freeMemory() >= 1048576L) ? 8192 : 128];
        text = new CharBuffer(128);
    }

    public final void setInput(final Reader reader) throws IOException
    {
        this.reader = reader;
        if (reader == null)
        {
            return;
        }
        // current is left as it was, so advance must run before anything inspects it.
        bufferLen = (bufferPos = 0);
        pendingCr = false;
        text.reset();
        column = (line = 0);
    }

    public final void advance() throws IOException
    {
        if (bufferPos >= bufferLen)
        {
            // A read that returns no characters ends the input and is reported as IOException, so
            // the end of a document is seen through that exception.
            bufferLen = reader.read(buffer, 0, buffer.length);
            if (bufferLen <= 0)
            {
                throw new IOException();
            }
            current = buffer[bufferPos = 0];
            ++bufferPos;
        }
        else
        {
            current = buffer[bufferPos++];
        }
        // CR and CRLF are both read as a single LF
        if (current == '\r')
        {
            pendingCr = true;
            current = '\n';
        }
        else if (pendingCr)
        {
            pendingCr = false;
            if (current == '\n')
            {
                // The LF of a CR LF pair is replaced by the character after it: input a, CR, LF, b
                // reads as 'a', '\n', 'b'.
                advance();
            }
        }
        if (current == '\n')
        {
            ++line;
            column = 0;
        }
        else
        {
            ++column;
        }
    }

    private void skipWhitespace() throws IOException
    {
        // Every character up to and including space, control characters too, counts as whitespace;
        // current ends on the first character above space.
        while (current <= ' ')
        {
            advance();
        }
    }

    private void collectWhitespace() throws IOException
    {
        // text is replaced by the run of whitespace, which is how the gap after a '>' reaches the
        // caller.
        text.reset();
        while (current <= ' ')
        {
            text.append(current);
            advance();
        }
    }

    public final void skipUntilChar(final char c) throws IOException
    {
        // Stops with current equal to c without consuming it; does nothing if current already is
        // c.
        while (current != c)
        {
            advance();
        }
    }

    /**
     * Reads until s has been seen. The terminators read here ("]]>", "-->", "?>") repeat one
     * character before the last, so after a mismatch on that character the last i characters read
     * still match the start of s; any other mismatch restarts from the beginning of s.
     */
    private void skipPast(final String s) throws IOException
    {
        final int length = s.length();
        int n = 0;
    restart:
        while (true)
        {
            // Worked case for "-->" on input "--->": two dashes match, the third dash mismatches
            // '>' but equals '-', so n becomes 2 and the next '>' completes the match. On return
            // current is the last character of s.
            for (int i = n; i != length; ++i)
            {
                advance();
                if (current != s.charAt(i))
                {
                    n = (current == s.charAt(0)) ? i : 0;
                    continue restart;
                }
            }
            break;
        }
    }

    private void expectChar(final char c) throws IOException
    {
        // Reads the next character first, so current itself is never compared.
        advance();
        if (current != c)
        {
            throw new IOException();
        }
    }

    private void expectString(final String s) throws IOException
    {
        final int length = s.length();
        for (int i = 0; i != length; ++i)
        {
            advance();
            if (current != s.charAt(i))
            {
                throw new IOException();
            }
        }
    }

    private int readHexRef() throws IOException
    {
        // Starts on the first digit and stops on ';' without consuming it; "1F;" gives 1, then 16
        // + 15 = 31, and no digits give 0.
        int n = 0;
        while (current != ';')
        {
            final int digit;
            if ((digit = Character.digit(current, 16)) < 0)
            {
                throw new IOException();
            }
            n = ((n == 0) ? digit : ((n << 4) + digit));
            this.advance();
        }
        return n;
    }

    private int readDecRef() throws IOException
    {
        // (n << 3) + (n << 1) is 10n, so "65;" gives 6, then 60 + 5 = 65.
        int n = 0;
        while (current != ';')
        {
            final int digit;
            if ((digit = Character.digit(current, 10)) < 0)
            {
                throw new IOException();
            }
            n = ((n == 0) ? digit : ((n << 3) + (digit + (n << 1))));
            this.advance();
        }
        return n;
    }

    // decodes the entity reference that follows '&'
    private char readEntity() throws IOException
    {
        // Entered with current on '&'; every path that returns leaves current on ';', which
        // readTextUntil then steps past. Numeric references are cast to char; names are told apart
        // by their first letter and, for a, l and r, also the second. Any name not matched leaves
        // n at 0 and throws.
        this.advance();
        if (current == '#')
        {
            this.advance();
            if (current == 'x')
            {
                this.advance();
                return (char)this.readHexRef();
            }
            return (char)this.readDecRef();
        }
        else
        {
            int n = 0;
            switch (current)
            {
                case 'a':
                {
                    this.advance();
                    if (current == 'm')
                    {
                        this.expectChar('p');
                        n = '&';
                        break;
                    }
                    if (current == 'p')
                    {
                        this.expectChar('o');
                        this.expectChar('s');
                        n = '\'';
                        break;
                    }
                    break;
                }
                case 'q':
                {
                    this.expectChar('u');
                    this.expectChar('o');
                    this.expectChar('t');
                    n = '"';
                    break;
                }
                case 'n':
                {
                    this.expectChar('b');
                    this.expectChar('s');
                    this.expectChar('p');
                    // The nbsp entity is read as an ordinary space.
                    n = ' ';
                    break;
                }
                case 'l':
                {
                    this.advance();
                    if (current == 't')
                    {
                        n = '<';
                        break;
                    }
                    if (current == 'a')
                    {
                        this.expectString("quo");
                        n = 171;
                        break;
                    }
                    break;
                }
                case 'g':
                {
                    this.expectChar('t');
                    n = '>';
                    break;
                }
                case 'd':
                {
                    this.expectChar('e');
                    this.expectChar('g');
                    n = 176;
                    break;
                }
                case 'c':
                {
                    this.expectChar('o');
                    this.expectChar('p');
                    this.expectChar('y');
                    n = 169;
                    break;
                }
                case 'r':
                {
                    this.advance();
                    if (current == 'e')
                    {
                        this.expectChar('a');
                        this.expectChar('l');
                        n = 8476;
                        break;
                    }
                    if (current == 'a')
                    {
                        this.expectString("quo");
                        n = 187;
                        break;
                    }
                    break;
                }
            }
            if (n == 0)
            {
                throw new IOException();
            }
            this.expectChar(';');
            return (char)n;
        }
    }

    public final void readName() throws IOException
    {
        // The first character is always taken; reading stops at whitespace, '>', '/', '=' or '?',
        // which stays in current, e.g. "item id=" gives "item" with current on the space.
        text.reset();
        do
        {
            text.append(current);
            this.advance();
        }
        while (current > ' ' && current != '>' && current != '/' && current != '=' && current != '?');
    }

    /**
     * Reads '=' followed by a quoted value. With skip set the value is skipped; otherwise it is
     * appended to text.
     */
    public final void readQuoted(final boolean skip) throws IOException
    {
        // nextTokenType gives 14 only for '=' and then skips whitespace, so current must now be
        // the opening quote.
        if (this.nextTokenType() != 14)
        {
            throw new IOException();
        }
        final char quote;
        if ((quote = this.current) != '\'' && quote != '\"')
        {
            throw new IOException();
        }
        this.advance();
        if (skip)
        {
            // Skipped values are not entity-decoded; in both cases the final advance moves current
            // past the closing quote.
            this.skipUntilChar(quote);
        }
        else
        {
            this.readTextUntil(quote);
        }
        this.advance();
    }

    public final void readTextUntil(final char stopChar) throws IOException
    {
        // Stops with current on stopChar; each entity is decoded to one character.
        while (current != stopChar)
        {
            char c;
            if (this.current == '&')
            {
                c = this.readEntity();
            }
            else
            {
                c = this.current;
            }
            text.append(c);
            this.advance();
        }
    }

    private void skipTag() throws IOException
    {
        // Entered inside a start tag; "/>" ends an empty element and returns with current on '>'.
        while (current != '>')
        {
            if (current == '/')
            {
                this.advance();
                if (current == '>')
                {
                    return;
                }
            }
            this.advance();
        }
        // A tag with content has its children skipped, then the end tag is read through its '>'.
        this.skipMarkup();
        this.skipUntilChar('>');
    }

    public final void skipMarkup() throws IOException
    {
        // Skips character data, nested elements and CDATA sections, returning on any other markup,
        // normally the enclosing end tag with current on '/'.
        while (true)
        {
            this.skipUntilChar('<');
            switch (this.nextMarkupType())
            {
                case 1:
                {
                    this.skipTag();
                    continue;
                }
                case 5:
                {
                    this.skipPast("]]>");
                    continue;
                }
                default:
                {
                    return;
                }
            }
        }
    }

    public final boolean atTagEnd() throws IOException
    {
        // Steps past a '>' and collects the following whitespace into text; true when character
        // data, not '<', comes next.
        if (current == '>')
        {
            this.advance();
            this.collectWhitespace();
        }
        return current != '<';
    }

    public final int nextMarkupType() throws IOException
    {
        // Returns 1 for a start tag with current on the first letter of its name, 2 for an end tag
        // with current on '/', 5 after <![CDATA[, 6 after <!DOCTYPE and 7 when no '<' follows.
        // Comments and processing instructions are skipped: skipPast leaves current on their final
        // '>', so the recursive call passes it through the '>' branch.
        if (current == '>')
        {
            this.advance();
            this.collectWhitespace();
        }
        if (current == '<')
        {
            this.advance();
            switch (current)
            {
                case '!':
                {
                    this.advance();
                    switch (current)
                    {
                        case '[':
                        {
                            this.expectString("CDATA[");
                            return 5;
                        }
                        case 'D':
                        {
                            this.expectString("OCTYPE");
                            return 6;
                        }
                        case '-':
                        {
                            this.expectChar('-');
                            this.skipPast("-->");
                            return this.nextMarkupType();
                        }
                        default:
                        {
                            // Any other construct starting with <! is rejected.
                            throw new IOException();
                        }
                    }
                }
                case '/':
                {
                    return 2;
                }
                case '?':
                {
                    this.skipPast("?>");
                    return this.nextMarkupType();
                }
                default:
                {
                    return 1;
                }
            }
        }
        else
        {
            return 7;
        }
    }

    public final int nextTokenType() throws IOException
    {
        // Returns 10 at '>', 11 after "/>", 12 after "?>" (current on '>' in all three), 14 after
        // '=' with current on the value, and 13 otherwise with current unchanged, normally on the
        // first character of a name.
        this.skipWhitespace();
        switch (current)
        {
            case '>':
            {
                return 10;
            }
            case '?':
            {
                this.expectChar('>');
                return 12;
            }
            case '/':
            {
                this.expectChar('>');
                return 11;
            }
            case '=':
            {
                this.advance();
                this.skipWhitespace();
                return 14;
            }
            default:
            {
                return 13;
            }
        }
    }
}
