package io.dcloud;

import java.util.List;

/**
 * The user's accounts, as asset/lists answers them.
 */
public class AccuntBean {
    private List<Item> list;

    public List<Item> getList() {
        return list;
    }

    public static class Item {
        private boolean is_selected;
        private String balance;
        private String name;
        private int id;
        private Category category;

        public Item(boolean is_selected, String balance, String name, int id, Category category) {
            this.is_selected = is_selected;
            this.balance = balance;
            this.name = name;
            this.id = id;
            this.category = category;
        }

        public boolean isIs_selected() {
            return is_selected;
        }

        public void setIs_selected(boolean is_selected) {
            this.is_selected = is_selected;
        }

        public String getBalance() {
            return balance;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }
    }

    public static class Category {
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
