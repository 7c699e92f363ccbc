package io.dcloud;

/**
 * One bill category of a book, as category/lists answers it; is_selected is the picker's own.
 */
public class BookType {
    private int book_cid;
    private String name;
    private String icon;
    private int is_deleted;
    private boolean is_selected;

    public int getBook_cid() {
        return book_cid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
