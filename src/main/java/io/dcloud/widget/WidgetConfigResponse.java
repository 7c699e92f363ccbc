package io.dcloud.widget;

import java.util.List;

/**
 * The widget configuration from widget/list: modules by weigh, each with its size families.
 */
public class WidgetConfigResponse {
    private List<ModuleBean> list;

    public List<ModuleBean> getList() {
        return list;
    }

    public static class ModuleBean {
        private int weigh;
        private List<WidgetBean> families;

        public int getWeigh() {
            return weigh;
        }

        public List<WidgetBean> getFamilies() {
            return families;
        }
    }

    /**
     * One family: widget_size "large", "medium" or "small"; slot_key "custom", "promotion" or
     * another slot; effective_end_at as "yyyy-MM-dd HH:mm:ss".
     */
    public static class WidgetBean {
        private String widget_size;
        private String slot_key;
        private String title;
        private boolean enabled;
        private int is_deleted;
        private String effective_end_at;
        private String background_image;

        public String getWidget_size() {
            return widget_size;
        }

        public String getSlot_key() {
            return slot_key;
        }

        public String getTitle() {
            return title;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getIs_deleted() {
            return is_deleted;
        }

        public String getEffective_end_at() {
            return effective_end_at;
        }

        public String getBackground_image() {
            return background_image;
        }
    }
}
