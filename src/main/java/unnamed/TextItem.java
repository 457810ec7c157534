/*
 * Holds one immutable string as a BaseItem whose getItemType returns -1.
 */
package unnamed;

public class TextItem extends BaseItem {
	public final String text;

	public TextItem(String text){
		this.text=text;
	}

	public final String getText() {
		return text;
	}

	@Override
	public int getItemType() {
		return -1;
	}

}
