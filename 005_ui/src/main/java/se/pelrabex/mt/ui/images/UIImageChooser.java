/*
 * Abstract popup for picking an image from up to two sources: built-in icon categories, grouped by
 * ImageTag and shown in an IconPanel, and images from an MTRepository, shown in an ImagePanel.
 * initComponents builds the sources in that order and places them in a JTabbedPane when there are
 * two, or shows the single one directly. The selection, validity and result are always read from
 * the source currently shown. When an icon size is fixed, committing checks the chosen image's
 * dimensions and keeps the dialog open on a mismatch.
 */
package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.OnHoldFunction;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * UIImageChooser.java
 * <BR>
 * A UI for choosing an image.
 * <BR>
 * 
 */
public abstract class UIImageChooser extends UIPopup
        implements
        OnHoldFunction {
    
    /**
     * Pixel size used to draw icons in the lists, and the upper bound for the size of icon data
     * that gets loaded.
     */
    private final int PRESENTATION_SIZE = 48;


    /**
     * Category of built-in icons: a localisation key for its title plus one or more URL patterns
     * in which "###" stands for the pixel size.
     */
    public enum ImageTag {
        SYMBOLS("UIImageChooser.symbols",
                "icon:symbol/###"),
        BREAKDOWNS("UIImageChooser.breakdowns",
                "icon:t###?breakdowns",
                "icon:###?breakdowns"),
        INFORMATION("UIImageChooser.information",
                "icon:t###?information",
                "icon:###?information"),
        PANELS("UIImageChooser.panels",
                "icon:t###?panels",
                "icon:###?panels"),
        LAYERS("UIImageChooser.layers",
                "icon:t###?layers",
                "icon:###?layers"),
        REPORTS_AND_PRINTING("UIImageChooser.print",
                "icon:t###?print",
                "icon:###?print"),
        DOCUMENTS("UIImageChooser.documents",
                "icon:t###?document",
                "icon:###?document"),
        START_PAGE("UIImageChooser.startPage",
                "icon:t###?start-page",
                "icon:###?start-page"),
        EMAIL("UIImageChooser.email",
                "icon:t###?mail",
                "icon:###?mail"),
        ZOOM("UIImageChooser.zoom",
                "icon:t###?zoom",
                "icon:###?zoom"),
        FLAGS("UIImageChooser.flags",
                "icon:###?country"),
        LIBRARY_APPLICATIONS("UIImageChooser.flatApplication",
                "icon:t###?basic_application_icons"),
        LIBRARY_COMPUTERS_MEDIA("UIImageChooser.flatComputer",
                "icon:t###?computer_communication_and_media"),        
        LIBRARY_FINANCE_BUSINESS("UIImageChooser.flatFinance",
                "icon:t###?finance_business_and_trade"),
        LIBRARY_SCIENCE_TECHNOLOGY("UIImageChooser.flatScience",
                "icon:t###?science_and_technology"),
        LIBRARY_SOCIETY_CULTURE("UIImageChooser.flatSociety",
                "icon:t###?society_and_culture"); 
        
        private final String langKey;
        private final Collection<String> urlPatterns;

        ImageTag(String langKey,
                String... urlPatterns) {
            this.langKey = langKey;
            this.urlPatterns = Arrays
                    .asList(urlPatterns);
        }

        public String getTitle() {
            return UIBabel.getInstance().getString(langKey);
        }

        /**
         * Builds one URL per pattern, in declaration order, with the size put in place of "###";
         * for example size 24 turns "icon:t###?print" into "icon:t24?print".
         */
        public Collection<URL> getUrls(int size) {
            return
                urlPatterns.stream()
                    .map(pattern -> URLS.createURL(pattern.replace
                            ("###", size+"")))
                    .collect(Collectors
                            .toList());
        }
    }


    private final MTRepository repository;
    /**
     * Required icon size, limited to 16, 24, 32 or 48; null when any size is accepted, which also
     * skips the size check in close.
     */
    private final Integer iconSize;
    private final URL selectedURL;
    private final ImageTag selectedTag;
    private final List<ImageSource> imageSources;
    /**
     * Filled by createIconList so initComponents can find the list for selectedTag.
     */
    private final Map<ImageTag,IconModel.IconList>
            tagMap;
    /**
     * Tags to leave out of the icon groups; a group whose tags are all here is not added at all.
     */
    private final Set<ImageTag> hiddenTags;
    /**
     * Set only when there are two or more sources; otherwise it stays null.
     */
    private JTabbedPane tabbedPane;


    /**
     * Fixes the icon size and may preselect a tag's list; a size outside 16, 24, 32 and 48 falls
     * back to 16, so 20 becomes 16.
     */
    public UIImageChooser(
            MTRepository repository,
            Integer iconSize,
            URL selectedIcon,
            ImageTag selectedTag,
            ImageTag... hiddenTags) {
        super(true, false);
        this.repository = repository;
        List<Integer> sizes = Arrays
                .asList(16,24,32,48);
        this.iconSize = sizes.contains(iconSize)
                ? iconSize : 16;
        this.selectedURL = selectedIcon;
        this.selectedTag = selectedTag;
        this.hiddenTags = new HashSet<>
                (Arrays.asList(hiddenTags));
        this.imageSources = new ArrayList<>();
        this.tagMap = new HashMap<>();
        initComponents();
    }


    /**
     * Accepts images of any size and preselects no tag, so icon data is loaded at
     * PRESENTATION_SIZE.
     */
    public UIImageChooser(
            MTRepository repository,
            URL selectedImage,
            ImageTag... hiddenTags) {
        super(true, false);
        this.repository = repository;
        this.iconSize = null;
        this.selectedURL = selectedImage;
        this.selectedTag = null;
        this.hiddenTags = new HashSet<>
                (Arrays.asList(hiddenTags));
        this.imageSources = new ArrayList<>();
        this.tagMap = new HashMap<>();
        initComponents();
    }


    @Override
    public void setBusy(boolean isBusy) {
        super.setBusy(isBusy);
    }


    /*
     * Checks if a selected icon
     * is valid for the UI.
     */
    @Override
    protected boolean isInputValid() {
        // Gives false when no image source was created.
        return getCurrentImageSource().map(s -> s.isInputValid()).orElse(false);
    }


    /**
     * Empty when no source exists or the current source has no selection.
     */
    public Optional<URL> getImageURL() {
        return Optional.ofNullable(getSelectedImage());
    }


    @Deprecated
    public URL getSelectedImage() {
        return getCurrentImageSource().map(s -> s.getSelectedImage()).orElse(null);
    }


    /**
     * On commit with a fixed size, an image whose width or height differs from iconSize triggers a
     * message and the method returns early. In that case the sources are not disposed and
     * super.close is not called, so the user can pick again.
     */
    @Override
    public void close(boolean commit) {
        if (commit) {
            URL url = getSelectedImage();
            if (url != null && iconSize != null) {
                HiDpiIcon icon = new HiDpiIcon(url);
                if ((icon.getIconWidth() != iconSize.intValue()
                        || icon.getIconHeight() != iconSize.intValue())) {
                    String msg = String.format(UIBabel.getInstance
                            ().getString("UIImageChooser.wrongSizeMsg"),
                            iconSize, iconSize);
                    JOptionPane.showMessageDialog(
                            UIImageChooser.this,
                            msg,
                            UIBabel.getInstance
                            ().getString("UIImageChooser.wrongSize"),
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
        }
        // Sources are disposed only on the path that really closes the dialog, whether it commits
        // or cancels.
        imageSources.stream().forEach(i -> i.dispose());
        super.close(commit);
    }


    /**
     * With several sources the selected tab index picks the source, which relies on tabs being
     * added in the same order as imageSources; a single source is used directly, and none gives
     * empty.
     */
    private Optional<ImageSource> getCurrentImageSource() {
        ImageSource source = null;
        if (imageSources.size() > 1) {
            if (tabbedPane != null) {
                source = imageSources.get(tabbedPane.getSelectedIndex());
            }
        } else if (!imageSources.isEmpty()) {
            source = imageSources.get(0);
        }
        return Optional.ofNullable(source);
    }


    /**
     * True only if none of the given tags is hidden; used to filter a single tag.
     */
    private boolean isVisible(ImageTag... tags) {
        for (ImageTag t : tags) {
            if (hiddenTags.contains(t))
                return false;
        }
        return true;
    }


    /**
     * True only if every given tag is hidden, and also true for an empty array.
     */
    private boolean isHidden(ImageTag... tags) {
        for (ImageTag t : tags) {
            if (!hiddenTags.contains(t))
                return false;
        }
        return true;
    }


    /**
     * Must run after all fields are set, because it reads iconSize, repository, selectedURL,
     * selectedTag and hiddenTags.
     */
    private void initComponents() {
        setLayout(new BorderLayout());
        IconModel model = new IconModel();
        // Data size is capped at PRESENTATION_SIZE: null gives 48, 32 gives 32.
        int size = iconSize == null ? PRESENTATION_SIZE
                : Math.min(PRESENTATION_SIZE, iconSize);
        addImageTags(model,
                UIBabel.getInstance()
                    .getString("UIImageChooser.categories"),
                size,
                true,
                ImageTag.SYMBOLS,
                ImageTag.INFORMATION,
                ImageTag.DOCUMENTS,
                ImageTag.EMAIL,
                ImageTag.LAYERS,
                ImageTag.REPORTS_AND_PRINTING,
                ImageTag.BREAKDOWNS,
                ImageTag.PANELS,
                ImageTag.START_PAGE,
                ImageTag.ZOOM,
                ImageTag.FLAGS);
        addImageTags(model,
                UIBabel.getInstance()
                    .getString("UIImageChooser.flatIcons"),
                size,
                true,
                ImageTag.LIBRARY_APPLICATIONS,
                ImageTag.LIBRARY_COMPUTERS_MEDIA,
                ImageTag.LIBRARY_FINANCE_BUSINESS,
                ImageTag.LIBRARY_SCIENCE_TECHNOLOGY,
                ImageTag.LIBRARY_SOCIETY_CULTURE);
        // The icon panel is added first, so when it exists it is source 0 and the first tab.
        if (model.getSize() > 0) {
            imageSources.add(new
                    IconPanel(UIImageChooser.this, model));
        }
        if (repository != null) {
            imageSources.add(new
                    ImagePanel(UIImageChooser.this,
                            repository,
                            selectedURL,
                            iconSize));
        }
        // Tab order follows imageSources, which getCurrentImageSource relies on to map the
        // selected index back to a source.
        if (imageSources.size() > 1) {
            tabbedPane = new JTabbedPane();
            imageSources.stream()
                .forEach(s -> {
                    tabbedPane.addTab(s.getSourceName(),
                                    s.getUIComponent());
                });
            add(tabbedPane, BorderLayout.CENTER);
        } else if (!imageSources.isEmpty()) {
            add(imageSources.get(0).getUIComponent(),
                    BorderLayout.CENTER);
        }
        // With both sources present and no fixed size, the repository tab (index 1) is opened
        // first; the tabbed pane exists here because two sources mean two tabs.
        if ((model.getSize() > 0)
                && (iconSize == null)
                && (repository != null)) {
            this.tabbedPane.setSelectedIndex(1);
        } else if (this.selectedTag != null) {
            // Selects the preset tag's list only if it was built, meaning its group and the tag
            // itself were not hidden.
            IconPanel iconPanel = (IconPanel)
                    this.imageSources.get(0);
            IconModel.IconList iconList = tagMap
                    .get(this.selectedTag);
            if (iconList != null) {
                iconPanel.setSelectedList(iconList);
            }
        }
    }


    /**
     * Adds a titled group and one icon list per visible tag, unless every tag is hidden; with
     * sortByName the lists are ordered case-insensitively by their localised titles rather than by
     * the argument order.
     */
    private void addImageTags(IconModel model,
            String groupTitle,
            int size,
            boolean sortByName,
            ImageTag... tags) {
        if (!isHidden(tags)) {
            model.addGroup(groupTitle);
            Stream<ImageTag> tagStream
                    = Stream.of(tags)
                        .filter(tag -> isVisible(tag));
            if (sortByName) {
                tagStream = tagStream
                        .sorted((a,b) -> {
                            return a.getTitle()
                                    .compareToIgnoreCase
                                    (b.getTitle());
                        });
            }
            tagStream.forEach(tag -> {
                model.addIconList(
                        createIconList(
                                tag, size,
                                PRESENTATION_SIZE));
            });
        }
    }


    /**
     * Each list loads URLs at dataSize but shows them at presentationSize, so a chooser fixed at
     * 16 loads 16-pixel data while drawing at 48. The URLs are rebuilt from the tag on every call.
     */
    private IconModel.IconList createIconList(ImageTag tag,
            int dataSize,
            int presentationSize) {
        IconModel.IconList list = new IconModel.IconList() {


            @Override
            public String getName() {
                return tag.getTitle();
            }


            @Override
            public Collection<URL>
                    getURLs() {
                return tag.getUrls(dataSize);
            }


            @Override
            public Collection<URL>
                    getPresentationURLs() {
                return tag
                    .getUrls(presentationSize);
            }


            @Override
            public int getPresentationSize() {
                return presentationSize;
            }


            @Override
            public int getSize() {
                return dataSize;
            }

        };
        // Registers the list under its tag; each tag appears in only one group, so no entry is
        // overwritten.
        tagMap.put(tag, list);
        return list;
    }

}
