/*
 * A grouped list model that holds group entries, each created by name, and icon lists, each giving
 * a name, data and presentation image URLs and their sizes.
 */
package se.pelrabex.mt.ui.images;

import java.net.URL;
import java.util.Collection;

import se.pelrabex.mt.ui.list.UIGroupedListModel;

public class IconModel extends UIGroupedListModel {

    public void addGroup(String name) {
        Group group = createGroup(name, false);
        addElement(group);
    }

    public void addIconList(IconList list) {
        addElement(list);
    }

    public interface IconList {

        public String getName();

        public Collection<URL> getURLs();

        public Collection<URL> getPresentationURLs();

        public int getPresentationSize();

        public int getSize();

    }
}
