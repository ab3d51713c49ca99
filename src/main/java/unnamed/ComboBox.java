package unnamed;

import javax.microedition.lcdui.Graphics;

//Dropdown/choice setting component used inside form-based dialogs.
public final class ComboBox extends Container implements EditableChoice {
	
	/**
	 * Filled by String items, while values is filled by TextItem text. getValue reads labels at
	 * selectedIndex, so both lists have to be added in matching order.
	 */
	private ComponentList labels = new ComponentList();

    public ComponentList values = new ComponentList();

    public String key = null;
	
	private boolean focused = false;

	public int selectedIndex;
	
	public ComboBox(final Container parent, final String name) {
		
		super(parent);
		this.key = name;
	}
	public final void paint(final Graphics g) {

        g.setColor(255,255,255);
        g.fillRect(x, y, width, height);

		g.setColor(0);
        g.drawRect(x, y, width, height);

        // Needs at least one value, with selectedIndex inside values.
        String value = (String)this.values.get(selectedIndex);
        String label = TextInput.fitToWidth(font, value, width - 14 - 4 - 2);

        g.setColor(128,128,128);
        g.drawString(label, x+4+14, y+2, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(2112873);
        g.fillTriangle(x+2, y+height/2-3, x+12, y+height/2-3, x+7, y+height/2+3);

        if(this.focused){
			g.setColor(2112873);
            g.drawRect(x+1, y+1, width-2, height-2);
		}
	}	
	public final void arrange(final LayoutBlock i) {
		
		x = i.posX + 2;
        y = i.posY;
        // Width is the widest value plus 14 for the triangle and 4+2 of padding, matching the text
        // offset used in paint.
        width = this.maxLabelWidth()+14+4+2;
		
		// Wrap to the next line when the box does not fit in the remaining space
		if((x+width) > i.availableWidth){
            x = i.rowTop + 2;
			
			// Even on a fresh line the box may be too wide, so it is shrunk to fit, and paint cuts
			// the text to match.
			if((x+width) > i.availableWidth){
                width = i.availableWidth - x - 5;
			}
			y = i.contentHeight;
		}
        height = this.font.getHeight()+3;
	
		i.posX = x+width;
		i.posY = y;
		i.expandHeight(this);
	}
	private int maxLabelWidth() {
		int max_width = 0;

        for(int a=this.values.size-1;a>=0;a--) {
            String value = (String)this.values.get(a);
            if (max_width < this.font.stringWidth(value)) {
                max_width = this.font.stringWidth(value);
			}
		}
		return max_width;
	}
	public final void add(final Object component) {
		
		if(component instanceof String)
            this.labels.add(component);
        if(component instanceof TextItem){
            String string = ((TextItem)component).text;
            this.values.add(string);
		}
	}
	public final void setTitle(final String title) {
	}
	public final String getValue() {
        return (String)this.labels.get(this.selectedIndex);
	}
	public final String getName() {
        return this.key;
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
