package unnamed;

import javax.microedition.lcdui.Graphics;

// Drop-down (<select>) of a page form.
public final class ComboBox extends Container implements EditableChoice {
	
	/**
	 * Filled by String items, while optionTexts is filled by TextItem text. getValue reads
	 * optionValues at selectedIndex, so both lists have to be added in matching order.
	 */
	private ComponentList optionValues = new ComponentList();

    public ComponentList optionTexts = new ComponentList();

    public String name = null;
	
	private boolean focused = false;

	public int selectedIndex;
	
	public ComboBox(final Container parent, final String name) {
		
		super(parent);
		this.name = name;
	}
	public final void paint(final Graphics g) {

        g.setColor(255,255,255);
        g.fillRect(x, y, width, height);

		g.setColor(0);
        g.drawRect(x, y, width, height);

        // Needs at least one value, with selectedIndex inside optionTexts.
        String text = (String)this.optionTexts.get(selectedIndex);
        String label = TextInput.fitToWidth(font, text, width - 14 - 4 - 2);

        g.setColor(128,128,128);
        g.drawString(label, x+4+14, y+2, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0x203d69);
        g.fillTriangle(x+2, y+height/2-3, x+12, y+height/2-3, x+7, y+height/2+3);

        if(this.focused){
			g.setColor(0x203d69);
            g.drawRect(x+1, y+1, width-2, height-2);
		}
	}	
	public final void arrange(final LayoutBlock layout) {
		
		x = layout.posX + 2;
        y = layout.posY;
        // Width is the widest value plus 14 for the triangle and 4+2 of padding, matching the text
        // offset used in paint.
        width = this.maxTextWidth()+14+4+2;
		
		// Wrap to the next line when the box does not fit in the remaining space
		if((x+width) > layout.availableWidth){
            x = layout.rowTop + 2;
			
			// Even on a fresh line the box may be too wide, so it is shrunk to fit, and paint cuts
			// the text to match.
			if((x+width) > layout.availableWidth){
                width = layout.availableWidth - x - 5;
			}
			y = layout.contentHeight;
		}
        height = this.font.getHeight()+3;
	
		layout.posX = x+width;
		layout.posY = y;
		layout.expandToCover(this);
	}
	private int maxTextWidth() {
		int maxWidth = 0;

        for(int i=this.optionTexts.size-1;i>=0;i--) {
            String text = (String)this.optionTexts.get(i);
            if (maxWidth < this.font.stringWidth(text)) {
                maxWidth = this.font.stringWidth(text);
			}
		}
		return maxWidth;
	}
	public final void add(final Object component) {
		
		if(component instanceof String)
            this.optionValues.add(component);
        if(component instanceof TextItem){
            this.optionTexts.add(((TextItem)component).text);
		}
	}
	public final void setTitle(final String title) {
	}
	public final String getValue() {
        return (String)this.optionValues.get(this.selectedIndex);
	}
	public final String getName() {
        return this.name;
	}
	/**
	 * Marks the box as focused, so paint draws the focus frame. unfocus
	 * clears it.
	 */
	public final boolean focus() {
		this.focused = true;
		return true;
	}
	public final void unfocus() {
		this.focused = false;
	}
}
