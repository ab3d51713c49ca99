/*
 * Builds a page's element tree from markup: a MarkupParser reads elements from a CountingReader,
 * handleStartTag adds leaf elements or opens containers, and handleEndTag closes them and attaches
 * them to the enclosing container. The field node is the container that receives new elements, and
 * stack holds the containers to return to, so every start tag that pushes must be paired with an
 * end tag that pops. While a form (tag 11) is open, inputs and dropdowns inside it register with
 * it through form. Choice items are registered with the FocusNavigator as they are added. Parsing
 * is driven by parseNext, and stop makes the loop end.
 */
package unnamed;

import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public final class PageParser {
    /**
     * Root of the tree; text read while isTitle is set goes into its title instead of into the
     * tree.
     */
    private LayoutBlock page = null;
    private boolean terminated;
    /**
     * Set by the start of tag 16 and cleared by its end, so text between them becomes the page
     * title.
     */
    private boolean isTitle = false;
    /**
     * The constructor pushes the page, so the bottom entry is the root and a pop always returns an
     * enclosing container while tags are balanced.
     */
    private Stack stack = new Stack();
    /**
     * Current container; a STYLE attribute is applied to whatever this is once the start tag has
     * been handled.
     */
    private Container node = null;
    private MarkupParser markupParser;
    /**
     * Open form, or null outside one; it is cleared when tag 11 ends.
     */
    private UrlQueryBuilder form;

    public PageParser() {
    }

    /**
     * Each PageParser has a tag parser of its own, so a page still being read when the next one
     * starts (a load that was cancelled) does not read the new page's input.
     */
    public PageParser(CountingReader reader, LayoutBlock
            page)
            throws IOException {

        if (markupParser == null) {
            markupParser = new MarkupParser(HtmlTables.tagNames, HtmlTables.attributeNames);
        }

        markupParser.setInput(reader);

        this.page = page;
        // The page is both the current node and the first stack entry, so a top-level end tag
        // returns to it.
        this.node = this.page;
        stack.push(this.node);
    }

    /**
     * Runs in two phases: while foundContent is true it handles each element's start and moves on
     * with nextElement; once the current tag id is -1 it switches to closing, handling end tags
     * and stepping with advance until advance finds content again. The loop ends when stop has set
     * terminated or when the parser's depth is back at 0.
     */
    private void parseLoop()
            throws IOException {
        boolean foundContent = true;

        while (!terminated) {
            if (foundContent) {
                // A tag id of -1 means there is no start left to handle here, so the next pass
                // switches to closing.
                if (markupParser.getCurrentTagId() == -1) {
                    foundContent = false;
                } else {
                    handleStartTag();
                    foundContent = markupParser.nextElement();
                }
                continue;
            }

            if (markupParser.getCurrentTagId() != -1) {
                handleEndTag();
            }

            foundContent = markupParser.advance();
            // The depth is checked after advance, so the end tag handled just before is the last
            // one processed.
            if (markupParser.depth == 0) {
                break;
            }

        }
    }

    // handles the end of the current tag
    private void handleEndTag() {
        // Opening and closing are paired by tag id: a container opened for an id in handleStartTag
        // is popped by the case with the same id here.
        int tagId = markupParser.getCurrentTagId();

        if (tagId == -1) {
            return;
        }

        Element added;

        // In the closing cases, the stack is popped first so that node is the enclosing container
        // again, and only then is the finished container added to it; adding it before the pop
        // would place it inside itself.
        switch (tagId) {
            // Tag 0 opens nothing; its end only adds a LineBreak.
            case 0:
                added = new LineBreak(node);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            // Tag 3 opened a link container; tags 4, 5, 6 and 10 also get a trailing
            // LineBreak after the closed container, mirroring the one added before it
            // opened.
            case 10: {
                Container closed = node;
                node = (Container) stack.pop();
                addNode(closed);

                if (tagId != 3) {
                    added = new LineBreak(node);
                    break;
                }

                return;
            }
            // Tags 7 and 8 close the IndentedNode opened at their start; it is added by the
            // addNode call after the switch.
            case 7:
            case 8: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Tag 9 closes a ListItemBlock and follows it with a LineBreak, so each list item ends
            // its line.
            case 9: {
                Container closed = node;
                node = (Container) stack.pop();
                addNode(closed);
                added = new LineBreak(node);
                break;
            }
            case 11: {
                Container closed = node;
                node = (Container) stack.pop();
                addNode(closed);

                // The form's closing LineBreak is created with the form itself as parent
                // but added to the outer node.
                addNode(new LineBreak(closed));

                this.form = null;
                return;
            }
            // Tag 12 closes a GridLayout.
            case 12: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Tag 13 closes a TableRow.
            case 13: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Tags 14 and 15 both close a FlowItem.
            case 14:
            case 15: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Ends the title; text read after this is added to the tree again.
            case 16:
                this.isTitle = false;
                return;
            // Tag 20 closes the container that carries the font set by its face, size, style and
            // color attributes; tags 21 and 22 close the italic and bold containers.
            case 20:
            case 21:
            case 22: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Tag 23 closes the ComboBox, which by now holds the option values added inside it.
            case 23: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            // Tag 25 opens nothing; its end adds a Separator.
            case 25:
                added = new Separator(node);
                break;
            // Tags with no case here, including those whose start only adds a leaf (1, 2, 24, 27),
            // change nothing when they close.
            default:
                return;
        }
        this.addNode(added);

    }

    // handles the start of the current tag or a text element
    private void handleStartTag()
            throws IOException {
        int tagId = markupParser.getCurrentTagId();
        switch (tagId) {
            // Tag 1 adds an image; a missing width or height is passed on as 0.
            case 1: {
                String alt = markupParser.getAttribute("alt");
                String src = markupParser.getAttribute("src");
                CharBuffer widthValue = markupParser.findAttribute("width");
                int width = 0;
                if (widthValue != null) {
                    width = widthValue.parseDecimal();
                }

                CharBuffer heightValue = markupParser.findAttribute("height");
                int height = 0;
                if (heightValue != null) {
                    height = heightValue.parseDecimal();
                }

                addNode(new ImageElement(node, alt, src, width, height));
                break;
            }
            case 2: {
                String name = markupParser.getAttribute("name");
                String value = markupParser.getAttribute("value");
                CharBuffer type = markupParser.findAttribute("type");
                // An input without a type is a text field, as in HTML. An unknown type leaves input
                // null, which addNode ignores and the form does not take.
                int typeIndex = type == null ? 0 : type.indexOfAny(HtmlTables.inputTypeNames);
                Element input = null;
                Choice choice;
                switch (typeIndex) {
                    case 0:
                        choice = new TextInput(node, name, value, TextField.ANY);
                        input = (Element) choice;
                        break;
                    case 1:
                        choice = new TextInput(node, name, value, TextField.NUMERIC);
                        input = (Element) choice;
                        break;
                    case 2:
                        choice = new Button(node, form, name, value);
                        input = (Element) choice;
                        break;
                    case 3: {
                        boolean checked = false;
                        // Only the exact value "true" checks the box; any other value, or none,
                        // leaves it unchecked.
                        if ("true".equals(value)) {
                            checked = true;
                        }
                        choice = new CheckBox(node, name, checked);
                        input = (Element) choice;
                        break;
                    }
                    case 4:
                        choice = new TextInput(node, name, value, TextField.ANY, false);
                        input = (Element) choice;
                        break;
                    default:
                        break;
                }
                addNode(input);
                // Inside a form the input also becomes one of its parameters; the Button is
                // additionally given the form when it is constructed.
                if (this.form != null && input != null) {
                    form.addParam((Choice) input);
                }
                break;
            }
            // The link becomes the current node, so the text up to its end tag is placed inside
            // it; rel="_blank" marks it external.
            case 3: {
                String href = markupParser.getAttribute("href");
                boolean external = "_blank".equals(markupParser.getAttribute("rel"));
                LinkItem link = new LinkItem(node, href, external);
                stack.push(node);
                node = link;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 10:
                // Falls through on purpose: tags 4, 5, 6 and 10 add a LineBreak and then
                // open a container exactly like 21 and 22.
                addNode(new LineBreak(node));
            case 21:
            case 22: {
                Container container = new Container(node);
                stack.push(node);
                node = container;
                // After the fall-through, tagId still tells which container this is: 4, 5 and 6
                // set boldLargeFont, boldMediumFont and boldSmallFont, with 5 and 6 also placing a
                // LineBreak inside the new container; 21 adds italic, 22 adds bold, and 10 keeps
                // the inherited font.
                switch (tagId) {
                    case 4:
                        node.font = HtmlTables.boldLargeFont;
                        break;
                    case 5:
                        node.font = HtmlTables.boldMediumFont;
                        this.addNode(new LineBreak(node));
                        break;
                    case 6:
                        node.font = HtmlTables.boldSmallFont;
                        this.addNode(new LineBreak(node));
                        break;
                    case 21:
                        node.addFontStyle(Font.STYLE_ITALIC);
                        break;
                    case 22:
                        node.addFontStyle(Font.STYLE_BOLD);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7:
            case 8: {
                IndentedNode container = new IndentedNode(node);
                stack.push(node);
                node = container;
                break;
            }
            case 9: {
                ListItemBlock container = new ListItemBlock(node);
                stack.push(node);
                node = container;
                break;
            }
            case 11: {
                String action = markupParser.getAttribute("action");
                markupParser.getAttribute("method");

                // The form is both the current node and the object that later inputs register
                // with, until its end tag clears it.
                form = new UrlQueryBuilder(node, action);
                stack.push(node);
                node = form;
                break;
            }
            case 12: {
                GridLayout container = new GridLayout(node);
                stack.push(node);
                node = container;
                break;
            }
            case 13: {
                TableRow container = new TableRow(node);
                stack.push(node);
                node = container;
                break;
            }
            case 14: {
                FlowItem container = new FlowItem(node);
                stack.push(node);
                node = container;
                break;
            }
            case 15: {
                FlowItem container = new FlowItem(node);
                stack.push(node);
                node = container;
                break;
            }
            case 16:
                this.isTitle = true;
                break;
            case 20: {
                // Like i and b, the font opens a container of its own, so it ends at its end tag.
                Container container = new Container(node);
                stack.push(node);
                node = container;
                int face = HtmlTables.lookupValue(markupParser.findAttribute("face"), HtmlTables.fontFaces, HtmlTables.fontFaceFlags);
                int size = HtmlTables.lookupValue(markupParser.findAttribute("size"), HtmlTables.fontSizeNames, HtmlTables.fontSizeValues);
                int style = HtmlTables.lookupValue(markupParser.findAttribute("STYLE"), HtmlTables.fontStyleNames, HtmlTables.fontStyleFlags);
                // Font.getFont takes face, style and size in that order, which is not the order of
                // the lookups above.
                node.font = Font.getFont(face, style, size);

                CharBuffer color = markupParser.findAttribute("color");
                // Without a color attribute the container keeps its default color.
                if (color != null) {
                    node.color = HtmlTables.parseColor(color);
                }
                break;
            }
            case 23: {
                String name = markupParser.getAttribute("name");
                ComboBox dropdown = new ComboBox(node, name);
                // The dropdown is registered with the form when it opens, before its options are
                // added.
                if (form != null) {
                    form.addParam(dropdown);
                }
                stack.push(node);
                node = dropdown;
                break;
            }
            // An option adds its value attribute as a String to the current node, which is the
            // ComboBox while inside one.
            case 24:
                addNode(markupParser.getAttribute("value"));
                break;
            case 27: {
                String text;
                if ((text = markupParser.getText().trim().toString()) != null) {
                    if (isTitle) {
                        page.title = text;
                        break;
                    }
                    // Text that is empty after trimming becomes a single space, so words split by
                    // markup keep a gap between them.
                    if (text.length() == 0) {
                        text = " ";
                    }
                    addNode(new TextItem(node, text));
                }
                break;
            }
            default:
                break;

        }

        // Any tag other than text may carry a STYLE attribute. For a tag that opens a container,
        // node is already the new container, so the style applies only inside it; for a leaf tag
        // it applies to the enclosing container.
        if (tagId != 27) {
            CharBuffer style = markupParser.findAttribute("STYLE");
            if (style != null) {
                parseStyle(style);
            }
        }
    }

    // applies the "property: value;" pairs of a STYLE attribute to the current node
    private void parseStyle(CharBuffer value) {
        // The window's start and end are saved so that the caller's CharBuffer is returned
        // spanning the whole attribute.
        int savedStart = value.start;
        int end = value.end;
        int pairStart = value.start;
        int colon = value.indexOf(':');
        int property;
        while (colon != -1) {
            // an unknown property (-1) is skipped by the switch's default
            property = value.setWindow(0, colon).trim().indexOfAny(HtmlTables.cssPropertyNames);
            // The window now runs from just after the colon to the attribute's end, so the
            // semicolon index below is relative to that point.
            value.setRange(pairStart + colon + 1, end);

            int semicolon = value.indexOf(';');

            // Without a semicolon, the value runs to the end of the attribute.
            if (semicolon != -1) {
                value.setWindow(0, semicolon);
            }

            CharBuffer propertyValue = value.trim();

            // Case 0 looks up a font size; cases 1 and 2 add bold and italic whatever the value
            // is; cases 3 and 4 set the text and background colors, but only when parseColor does
            // not return -1.
            switch (property) {
                case 0: {
                    node.setFontSize(HtmlTables.lookupValue(propertyValue, HtmlTables.fontSizeNames, HtmlTables.fontSizeValues));
                }
                break;
                case 1:
                    node.addFontStyle(Font.STYLE_BOLD);
                    break;
                case 2:
                    node.addFontStyle(Font.STYLE_ITALIC);
                    break;
                case 3: {
                    int color;
                    if ((color = HtmlTables.parseColor(propertyValue)) != -1) {
                        node.color = color;
                    }
                    break;
                }
                case 4: {
                    int color;
                    if ((color = HtmlTables.parseColor(propertyValue)) != -1) {
                        node.backgroundColor = color;
                    }
                    break;
                }
                default:
                    break;
            }
            // Offsets are relative: 'color:red;' starting at pairStart=0 gives colon=5 and
            // semicolon=3, so the next pair starts at 0+5+1+3+1 = 10.
            value.setRange(pairStart + colon + 1 + semicolon + 1, end);
            // With no semicolon, semicolon is -1, so the next pair starts right after the colon;
            // the loop ends once no further colon is found from there.
            pairStart = pairStart + colon + 1 + semicolon + 1;
            colon = value.indexOf(':');
        }
        value.setRange(savedStart, end);

    }

    public final void stop() {
        terminated = true;
    }

    /**
     * The parameter hides the field, so the instanceof checks test the added object while
     * this.node is the container it is added to.
     */
    private void addNode(Object node) {
        this.node.add(node);
        boolean navigable = true;
        if (node instanceof TextInput) {
            navigable = ((TextInput) node).visible;
        }
        // A Choice is registered for navigation unless it is a TextInput whose visible flag is
        // false.
        if (((node instanceof Choice)) && navigable) {
            FocusNavigator.getInstance().addItem((Choice) node);
        }
    }

    /**
     * When nextElement finds nothing, the loop never runs and the page keeps only what the
     * constructor set up.
     */
    public final void parseNext()
            throws IOException {
        if (markupParser.nextElement()) {
            parseLoop();
        }
    }

}
