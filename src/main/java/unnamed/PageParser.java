package unnamed;

import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Font;

public final class PageParser {
    private LayoutBlock block = null;
    private boolean terminated;
    private boolean isTitle = false;
    private Stack stack = new Stack();
    private Container node = null;
    private MarkupParser markupParser;
    private UrlQueryBuilder formParamList;

    public PageParser() {
    }

    /**
     * Each PageParser has a tag parser of its own, so a page still being read when the next one
     * starts (a load that was cancelled) does not read the new page's input.
     */
    public PageParser(CountingReader reader, LayoutBlock
            block)
            throws IOException {

        if (markupParser == null) {
            markupParser = new MarkupParser(HtmlTables.tagNames, HtmlTables.attributeNames);
        }

        markupParser.setInput(reader);

        this.block = block;
        this.node = this.block;
        // The root block sits at the bottom of the stack so every closing tag has a parent to pop
        // back to.
        stack.push(this.node);
    }

    /**
     * Alternates between two phases: while foundContent is true it handles start tags and
     * descends, otherwise it handles end tags and advances. Stops on stop() or when the tag depth
     * returns to zero.
     */
    private void parseLoop()
            throws IOException {
        boolean foundContent = true;

        while (!terminated) {
            if (foundContent) {
                // Id -1 means the current element carries no known tag, so the loop switches to
                // the closing phase.
                if (markupParser.getCurrentTagId() == -1) {
                    foundContent = false;
                } else {
                    handleStartTag();
                    foundContent = markupParser.nextElement();
                }
                continue;
            }

            if (markupParser.getCurrentTagId() != -1) {
                handleToken();
            }

            foundContent = markupParser.advance();
            // Depth zero means the outermost element has closed and the page is finished.
            if (markupParser.depth == 0) {
                break;
            }

        }
    }

    // handles the end of the current tag
    private void handleToken() {
        int tagId = markupParser.getCurrentTagId();

        if (tagId == -1) {
            return;
        }

        Element added;

        switch (tagId) {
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
            case 7:
            case 8: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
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

                // Later inputs are no longer registered with a form once it closes.
                this.formParamList = null;
                return;
            }
            case 12: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            case 13: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            case 14:
            case 15: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            case 16:
                this.isTitle = false;
                return;
            case 20:
            case 21:
            case 22: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            case 23: {
                Container closed = node;
                node = (Container) stack.pop();
                added = closed;
                break;
            }
            case 25:
                added = new Separator(node);
                break;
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
            case 1: {
                String label = markupParser.getAttribute("alt");
                String disposition = markupParser.getAttribute("src");
                CharBuffer attrValue1 = markupParser.findAttribute("width");
                int width = 0;
                if (attrValue1 != null) {
                    width = attrValue1.parseDecimal();
                }

                CharBuffer attrValue2 = markupParser.findAttribute("height");
                int height = 0;
                if (attrValue2 != null) {
                    height = attrValue2.parseDecimal();
                }

                addNode(new ImageElement(node, label, disposition, width, height));
                break;
            }
            case 2: {
                String text = markupParser.getAttribute("name");
                String text0 = markupParser.getAttribute("value");
                CharBuffer type = markupParser.findAttribute("type");
                // An input without a type is a text field, as in HTML. An unknown type leaves text1
                // null, which addNode ignores and the form does not take.
                int typeIndex = type == null ? 0 : type.indexOfAny(HtmlTables.inputTypeNames);
                Element text1 = null;
                Choice choice;
                switch (typeIndex) {
                    case 0:
                        choice = new TextInput(node, text, text0, 0);
                        text1 = (Element) choice;
                        break;
                    case 1:
                        choice = new TextInput(node, text, text0, 2);
                        text1 = (Element) choice;
                        break;
                    case 2:
                        choice = new Button(node, formParamList, text, text0);
                        text1 = (Element) choice;
                        break;
                    case 3: {
                        boolean checked = false;
                        // Only the exact value "true" marks the box as checked.
                        if ("true".equals(text0)) {
                            checked = true;
                        }
                        choice = new CheckBox(node, text, checked);
                        text1 = (Element) choice;
                        break;
                    }
                    case 4:
                        choice = new TextInput(node, text, text0, 0, false);
                        text1 = (Element) choice;
                        break;
                    default:
                        break;
                }
                addNode(text1);
                if (this.formParamList != null && text1 != null) {
                    formParamList.addParam((Choice) text1);
                }
                break;
            }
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
                switch (tagId) {
                    case 4:
                        // Assigned after node was switched, so the font applies to the new
                        // container, not its parent.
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
                // The method value is read but not used.
                markupParser.getAttribute("method");

                UrlQueryBuilder form = new UrlQueryBuilder(node, action);
                formParamList = form;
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
                // Font face, size and style are each looked up in paired name and value tables,
                // and the results are combined into one Font.
                int attrValue = HtmlTables.lookupValue(markupParser.findAttribute("face"), HtmlTables.fontFaces, HtmlTables.fontFaceFlags);
                int attrValue0 = HtmlTables.lookupValue(markupParser.findAttribute("size"), HtmlTables.fontSizeNames, HtmlTables.fontSizeValues);
                int attrValue1 = HtmlTables.lookupValue(markupParser.findAttribute("STYLE"), HtmlTables.fontStyleNames, HtmlTables.fontStyleFlags);
                node.font = Font.getFont(attrValue, attrValue1, attrValue0);

                CharBuffer attrValue2 = markupParser.findAttribute("color");
                if (attrValue2 != null) {
                    node.color = HtmlTables.parseColor(attrValue2);
                }
                break;
            }
            case 23: {
                String name = markupParser.getAttribute("name");
                ComboBox dropdown = new ComboBox(node, name);
                if (formParamList != null) {
                    formParamList.addParam(dropdown);
                }
                stack.push(node);
                node = dropdown;
                break;
            }
            case 24:
                addNode(markupParser.getAttribute("value"));
                break;
            case 27: {
                String text2;
                // trim() returns a buffer, so toString() is needed; all-whitespace text becomes a
                // single space, which keeps word gaps between inline items.
                if ((text2 = markupParser.getText().trim().toString()) != null) {
                    if (isTitle) {
                        // Text inside the title tag sets the page title and is never added as a
                        // node.
                        block.title = text2;
                        break;
                    }
                    if (text2.length() == 0) {
                        text2 = " ";
                    }
                    addNode(new TextItem(node, text2));
                }
                break;
            }
            default:
                break;

        }

        // Text elements have no attributes, so only tags are checked for a STYLE attribute.
        if (tagId != 27) {
            CharBuffer contentBuf = markupParser.findAttribute("STYLE");
            if (contentBuf != null) {
                parseStyle(contentBuf);
            }
        }
    }

    // applies the "property: value;" pairs of a STYLE attribute to the current node
    private void parseStyle(CharBuffer value) {
        int a = value.start;
        int c = value.end;
        int b0 = value.start;
        int cc = value.indexOf(':');
        int r;
        while (cc != -1) {
            // an unknown property (-1) is skipped by the switch's default
            r = value.setWindow(0, cc).trim().indexOfAny(HtmlTables.cssPropertyNames);
            // Narrows the buffer to the text after the colon, so indexOf(';') below is relative to
            // that point.
            value.setRange(b0 + cc + 1, c);

            int d = value.indexOf(';');

            if (d != -1) {
                value.setWindow(0, d);
            }

            CharBuffer tt01 = value.trim();

            switch (r) {
                case 0: {
                    int i02 = HtmlTables.lookupValue(tt01, HtmlTables.fontSizeNames, HtmlTables.fontSizeValues);
                    node.setFontSize(i02);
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
                    if ((color = HtmlTables.parseColor(tt01)) != -1) {
                        node.color = color;
                    }
                    break;
                }
                case 4: {
                    int color;
                    if ((color = HtmlTables.parseColor(tt01)) != -1) {
                        node.backgroundColor = color;
                    }
                    break;
                }
                default:
                    break;
            }
            // Offsets are relative: 'color:red;' starting at b0=0 gives cc=5 and d=3, so the next
            // pair starts at 0+5+1+3+1 = 10.
            value.setRange(b0 + cc + 1 + d + 1, c);
            b0 = b0 + cc + 1 + d + 1;
            cc = value.indexOf(':');
        }
        value.setRange(a, c);

    }

    public final void stop() {
        terminated = true;
    }

    private void addNode(Object node) {
        this.node.add(node);
        boolean fg = true;
        if (node instanceof TextInput) {
            fg = ((TextInput) node).visible;
        }
        // A Choice is registered for navigation unless it is a TextInput whose visible flag is
        // false.
        if (((node instanceof Choice)) && fg) {
            FocusNavigator.getInstance().addItem((Choice) node);
        }
    }

    public final void parseNext()
            throws IOException {
        if (markupParser.nextElement()) {
            parseLoop();
        }
    }

}
