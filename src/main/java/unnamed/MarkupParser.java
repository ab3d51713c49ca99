package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Walks the element tree of a page over an XmlReader. The current node is an element (its id in
 * tagNames, -1 if unknown) or a text node (id tagNames.length); depth is its level, 1 for the root
 * and 0 before it and after it closed. Reading stops at the root's end tag.
 */
public final class MarkupParser {
    public int depth;
    private XmlReader reader = new XmlReader();
    private String[] tagNames;
    private String[] attributeNames;
    private String[] values;
    private CharBuffer attribute = new CharBuffer(64);
    private int tagId;
    private int[] parents = new int[16];
    // the current element's start tag ended with '>' and its content is still unread
    private boolean open;

    /**
     * values[i] holds the value of attributeNames[i] for the current tag, so both arrays share one
     * length.
     */
    public MarkupParser(String[] tagNames, String[] attributeNames) {
        this.tagNames = tagNames;
        this.attributeNames = attributeNames;
        this.values = new String[attributeNames.length];
    }

    /**
     * Resets the walk so one parser can read several inputs; depth 0 makes the next nextElement
     * look for the root.
     */
    public void setInput(Reader input) throws IOException {
        this.reader.setInput(input);
        this.depth = 0;
        this.open = false;
        this.reader.advance();
    }

    public int getCurrentTagId() {
        return this.tagId;
    }

    /**
     * Moves to the first child of the current node; false if it has none.
     */
    public boolean nextElement() throws IOException {
        if (this.depth == 0) {
            int type;
            // Everything before the root's start tag is skipped: type 7 up to the next '<', any
            // other type up to the next '>'.
            while ((type = this.reader.nextMarkupType()) != 1) {
                this.reader.skipUntilChar(type == 7 ? '<' : '>');
            }
            readStartTag();
            this.depth = 1;
            return true;
        }
        // Only a start tag ending in '>' has children; a self-closed tag or a text node answers
        // false.
        if (!this.open) {
            return false;
        }
        // Cleared first: whether or not a child follows, the element's content is now being read,
        // and advance must not skip it again.
        this.open = false;
        // Kept so advance can make the parent current again when its children run out.
        int parent = this.tagId;
        // No child: the end tag was consumed, depth is unchanged and the element stays current.
        if (!readNode()) {
            return false;
        }
        // Doubles when full, e.g. 16 slots become 32 at the 16th level, so nesting depth has no
        // fixed limit.
        if (this.depth == this.parents.length) {
            int[] grown = new int[this.depth * 2];
            System.arraycopy(this.parents, 0, grown, 0, this.depth);
            this.parents = grown;
        }
        // parents[d] holds the id of the element at level d; slot 0 is never used.
        this.parents[this.depth++] = parent;
        return true;
    }

    /**
     * Leaves the current node and moves to its next sibling (true); after the last sibling the
     * parent becomes current again (false).
     */
    public boolean advance() throws IOException {
        // The root has no siblings, so leaving it ends the walk.
        if (this.depth <= 1) {
            this.depth = 0;
            return false;
        }
        // The unread content and end tag of the current element are passed over first, so the next
        // read lands on its sibling.
        if (this.open) {
            this.reader.skipMarkup();
            this.reader.skipUntilChar('>');
            this.open = false;
        }
        if (readNode()) {
            return true;
        }
        // readNode consumed the parent's end tag, so the parent becomes current one level up.
        this.tagId = this.parents[--this.depth];
        return false;
    }

    /**
     * Reads the next child of the element being walked: false (end tag read) if there is none.
     */
    private boolean readNode() throws IOException {
        int type = this.reader.nextMarkupType();
        if (type == 2) {
            this.reader.skipUntilChar('>');
            return false;
        }
        if (type == 1) {
            readStartTag();
        } else {
            this.reader.readTextUntil('<');
            // A text node has no attributes, so getAttribute answers null for it.
            clearAttributes();
            this.tagId = this.tagNames.length;
        }
        return true;
    }

    private void readStartTag() throws IOException {
        clearAttributes();
        this.reader.readName();
        // -1 when the name is not in tagNames.
        this.tagId = this.reader.text.indexOfAny(this.tagNames);
        int token;
        // Token 13 starts each attribute; the token that ends the loop decides whether content
        // follows.
        while ((token = this.reader.nextTokenType()) == 13) {
            this.reader.readName();
            int attributeIndex = this.reader.text.indexOfAny(this.attributeNames);
            // Emptied so the value read next does not start with the attribute's name.
            this.reader.text.reset();
            // The flag is true only for attributes not in attributeNames, whose value is then
            // dropped.
            this.reader.readQuoted(attributeIndex == -1);
            if (attributeIndex != -1) {
                // A repeated attribute keeps its last value.
                this.values[attributeIndex] = this.reader.text.toString();
            }
        }
        this.open = token == 10;
    }

    private void clearAttributes() {
        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = null;
        }
    }

    public String getAttribute(String name) {
        for (int i = 0; i < this.attributeNames.length; ++i) {
            // Names match ignoring case; a name not in attributeNames gives null.
            if (this.attributeNames[i].equalsIgnoreCase(name)) {
                return this.values[i];
            }
        }
        return null;
    }

    /**
     * The attribute's value in a buffer shared by all calls, or null if the tag has none.
     */
    public CharBuffer findAttribute(String name) {
        String value = getAttribute(name);
        if (value == null) {
            return null;
        }
        // The shared buffer is overwritten, so a value returned earlier changes too.
        this.attribute.reset();
        for (int i = 0; i < value.length(); ++i) {
            this.attribute.append(value.charAt(i));
        }
        return this.attribute;
    }

    /**
     * The reader's own buffer: its content changes with the next read.
     */
    public CharBuffer getText() {
        return this.reader.text;
    }
}
