/*
 * Keeps one selected instance id in step across the main frame's pages: the instance combo boxes
 * on the play, mods, resource pack and shader pages, and the list on the instances page. It
 * reaches into those pages only through reflection, reading fields and calling methods by name. A
 * user change in any combo or in the list goes to synchronize. That method stores the id in config
 * and, for each page, cancels its search, refills its combo and calls its load method. It then
 * schedules a fresh search on every page except the one the change came from. The syncing flag and
 * each page's own "changing" boolean set during refill keep the programmatic combo updates from
 * being treated as new user selections.
 */
package ralnerex;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Instances come only from install, and the coordinator is kept alive as a root pane client
 * property, which also marks the frame as already wired.
 */
public final class InstanceSelectionCoordinator {

    private final AppContext app;
    private final List<Binding> bindings = new ArrayList<>();
    /**
     * True only while synchronize runs; the combo and list listeners check it so that events fired
     * by refill cannot start a nested synchronize.
     */
    private boolean syncing;

    /**
     * Reflective wiring for one page: the names of its reentry flag and search generation counter,
     * plus the names of its search method (one boolean argument) and load method (no arguments). A
     * null name makes the matching step a no-op, as for the play page, which has no search.
     */
    static final class Binding {
        final Object page;
        final JComboBox<?> combo;
        final String isChangingField;
        final String generationField;
        final String searchMethod;
        final String loadMethod;

        Binding(Object page, JComboBox<?> combo, String isChangingField,
                String generationField, String searchMethod, String loadMethod) {
            this.page = page;
            this.combo = combo;
            this.isChangingField = isChangingField;
            this.generationField = generationField;
            this.searchMethod = searchMethod;
            this.loadMethod = loadMethod;
        }
    }

    private InstanceSelectionCoordinator(MainFrame owner, AppContext app) {
        this.app = app;
    }

    /**
     * Returns quietly when the frame is null or already carries the marker property. A missing
     * field throws ReflectiveOperationException, and the marker is stored only after every page
     * has been bound.
     */
    public static void install(MainFrame frame) throws ReflectiveOperationException {
        if (frame == null
                || frame.getRootPane()
                .getClientProperty("astra.instanceCoordinator") != null) return;

        AppContext app = field(frame, "app", AppContext.class);
        InstanceSelectionCoordinator coordinator =
                new InstanceSelectionCoordinator(frame, app);

        // Order of these calls is the order synchronize visits the pages, so the play page is
        // always refilled and loaded first.
        coordinator.add(field(frame, "playPage"), "changingInstances", null,
                null, "updateSelected");
        coordinator.add(field(frame, "modsPage"), "changingInstances",
                "searchGeneration", "searchMods", "refreshInstalled");
        coordinator.add(field(frame, "resourcePacksPage"), "changing",
                "generation", "search", "refreshInstalled");
        coordinator.add(field(frame, "shadersPage"), "changing",
                "generation", "search", "refreshInstalled");
        coordinator.installInstanceList(field(frame, "instancesPage"));
        // Initial fill picks the configured id, or the sole instance, or the placeholder (see
        // refill).
        coordinator.refillAll(coordinator.configuredId());

        frame.getRootPane().putClientProperty(
                "astra.instanceCoordinator", coordinator);
    }

    private void add(Object page, String changingField,
                     String generationField, String searchMethod,
                     String loadMethod)
            throws ReflectiveOperationException {
        JComboBox<?> combo = field(page, "instanceBox",
                JComboBox.class);
        Binding binding = new Binding(page, combo, changingField,
                generationField, searchMethod, loadMethod);
        bindings.add(binding);

        // Fires for programmatic changes too; selectionChanged filters those out through syncing
        // and the page's changing flag.
        combo.addActionListener(event -> selectionChanged(binding));
        // Rebuilds the items just before the dropdown opens so that instances added since the last
        // fill appear, keeping the current choice or else falling back to the configured id.
        combo.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(
                    PopupMenuEvent event) {
                String selected = idOf(combo.getSelectedItem());
                refill(binding, selected == null
                        ? configuredId() : selected);
            }
            @Override public void popupMenuWillBecomeInvisible(
                    PopupMenuEvent event) {
            }
            @Override public void popupMenuCanceled(
                    PopupMenuEvent event) {
            }
        });
        // Only Swing panels get this hook; whenever the page becomes visible it is brought in line
        // with the configured id.
        if (page instanceof JPanel panel) {
            panel.addComponentListener(new ComponentAdapter() {
                @Override public void componentShown(ComponentEvent event) {
                    alignVisiblePage(binding);
                }
            });
        }
    }

    private void installInstanceList(Object instancesPage)
            throws ReflectiveOperationException {
        JList<?> list = field(instancesPage, "list", JList.class);
        list.addListSelectionListener(event -> {
            // Skips intermediate selection events and those caused by a running synchronize; the
            // list's elements are expected to be Models.Instance.
            if (event.getValueIsAdjusting() || syncing) return;
            @SuppressWarnings("unchecked")
            JList<Models.Instance> typed =
                    (JList<Models.Instance>) list;
            Models.Instance selected = typed.getSelectedValue();
            // A null origin means every page, including all combos, gets its search restarted.
            if (selected != null) synchronize(selected.id, null);
        });
    }

    private void selectionChanged(Binding binding) {
        // Ignores events while a sync or this page's own refill is in progress; a placeholder
        // string has no id, so selecting it changes nothing.
        if (syncing || changing(binding)) return;
        String id = idOf(binding.combo.getSelectedItem());
        if (id != null) synchronize(id, binding);
    }

    /**
     * Config save failures are swallowed, so the id still takes effect in memory for this run. For
     * each page the search is cancelled before the refill and load, so paging state is reset
     * before the page reloads. Example: picking an instance in the mods combo reloads all four
     * pages, but new searches are scheduled only on the resource pack and shader pages.
     */
    private void synchronize(String id, Binding originating) {
        if (id == null || id.isBlank() || syncing) return;
        syncing = true;
        try {
            app.config.set("instance.selected.id", id);
            try { app.config.save(); } catch (Exception ignored) { }

            for (Binding binding : bindings) {
                cancelSearch(binding);
                refill(binding, id);
                invokeNoArgs(binding.page, binding.loadMethod);
                if (binding != originating) startSearch(binding);
            }
        } finally {
            // Cleared in finally so that a runtime exception from a refill or load cannot leave
            // every listener permanently muted.
            syncing = false;
        }
    }

    /**
     * Example: config holds "b" while this combo shows "a", so a full synchronize to "b" runs and
     * every page catches up. When they already agree, or nothing is configured, only this combo is
     * refilled to pick up list changes.
     */
    private void alignVisiblePage(Binding binding) {
        String configured = configuredId();
        String selected = idOf(binding.combo.getSelectedItem());
        if (configured != null && !configured.equals(selected)) {
            synchronize(configured, null);
            return;
        }
        refill(binding, selected == null ? configured : selected);
    }

    private void refillAll(String id) {
        for (Binding binding : bindings) refill(binding, id);
    }

    /**
     * Reads a fresh instance list each time. A string item containing "create" (case-insensitive)
     * is kept as a placeholder, taken from the existing items or else from the current selection.
     * Selection order: exact id match, then the only instance when exactly one exists, then the
     * placeholder. Example: instances a and b with selectedId "c" select the placeholder. The
     * page's changing flag is raised around the rebuild so that its own listeners and
     * selectionChanged ignore the intermediate events.
     */
    void refill(Binding binding, String selectedId) {
        List<Models.Instance> instances = app.instances.list();
        Object placeholder = null;
        for (int i = 0; i < binding.combo.getItemCount(); i++) {
            Object item = binding.combo.getItemAt(i);
            if (item instanceof String text
                    && text.toLowerCase().contains("create")) {
                placeholder = item;
                break;
            }
        }
        Object current = binding.combo.getSelectedItem();
        if (placeholder == null && current instanceof String text
                && text.toLowerCase().contains("create")) {
            placeholder = current;
        }

        setBoolean(binding.page, binding.isChangingField, true);
        try {
            // Raw element type lets the placeholder string and the instances share one combo.
            JComboBox<Object> combo = (JComboBox<Object>) binding.combo;
            combo.removeAllItems();
            if (placeholder != null) combo.addItem(placeholder);

            Models.Instance match = null;
            for (Models.Instance instance : instances) {
                combo.addItem(instance);
                if (selectedId != null && selectedId.equals(instance.id)) {
                    match = instance;
                }
            }
            if (match == null && instances.size() == 1) {
                match = instances.get(0);
            }

            if (match != null) {
                combo.setSelectedItem(match);
            } else if (placeholder != null) {
                combo.setSelectedItem(placeholder);
            }
        } finally {
            // Reset in finally so that the page does not stay stuck in changing mode if adding
            // items throws.
            setBoolean(binding.page, binding.isChangingField, false);
        }
    }

    /**
     * Resets paging state on pages that have it. Field names differ between pages (hasMore or
     * more, currentOffset or offset), so each setter silently skips a field the page does not
     * declare.
     */
    private void cancelSearch(Binding binding) {
        if (binding.searchMethod == null) return;

        Object generation = fieldOrNull(binding.page,
                binding.generationField);
        if (generation instanceof AtomicLong counter) {
            // Bumping the page's generation counter changes the value that any search already in
            // flight was started with.
            counter.incrementAndGet();
        }
        setBooleanIfPresent(binding.page, "loadingMore", false);
        setBooleanIfPresent(binding.page, "loading", false);
        setBooleanIfPresent(binding.page, "hasMore", true);
        setBooleanIfPresent(binding.page, "more", true);
        setIntIfPresent(binding.page, "currentOffset", 0);
        setIntIfPresent(binding.page, "offset", 0);

        Object model = fieldOrNull(binding.page, "resultModel");
        if (model instanceof DefaultListModel<?> listModel) {
            listModel.clear();
        }
        Object seen = fieldOrNull(binding.page, "seenProjects");
        if (seen instanceof Set<?> set) set.clear();
    }

    private void startSearch(Binding binding) {
        if (binding.searchMethod == null) return;
        // Deferred with invokeLater, so it runs after the current synchronize pass has finished
        // and syncing is false again; true is passed as the search argument.
        SwingUtilities.invokeLater(() ->
                invokeBoolean(binding.page, binding.searchMethod, true));
    }

    private String configuredId() {
        // Trimmed; a blank or absent value is reported as null.
        String id = app.config.get("instance.selected.id", "").trim();
        return id.isBlank() ? null : id;
    }

    private static String idOf(Object item) {
        // Null for the placeholder string and for an empty selection.
        return item instanceof Models.Instance instance
                ? instance.id : null;
    }

    private static boolean changing(Binding binding) {
        Object value = fieldOrNull(binding.page,
                binding.isChangingField);
        // A missing field or a non-Boolean value counts as not changing.
        return value instanceof Boolean flag && flag;
    }

    /**
     * These helpers see only members declared on the runtime class itself, not inherited ones. Any
     * reflective failure is swallowed, except that an exception thrown by an invoked method is
     * reported through MainFrame.reportRefreshFailure.
     */
    private static void invokeNoArgs(Object target, String name) {
        if (name == null) return;
        try {
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(target);
        } catch (InvocationTargetException failure) {
            MainFrame.reportRefreshFailure(failure);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void invokeBoolean(Object target, String name,
                                      boolean value) {
        try {
            Method method = target.getClass()
                    .getDeclaredMethod(name, boolean.class);
            method.setAccessible(true);
            method.invoke(target, value);
        } catch (InvocationTargetException failure) {
            MainFrame.reportRefreshFailure(failure);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setBoolean(Object target, String name,
                                   boolean value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(target, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setBooleanIfPresent(Object target,
                                            String name, boolean value) {
        setBoolean(target, name, value);
    }

    private static void setIntIfPresent(Object target, String name,
                                        int value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(target, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Object fieldOrNull(Object target, String name) {
        if (target == null || name == null) return null;
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Reads declared fields only and throws if the name is absent, unlike fieldOrNull.
     */
    private static Object field(Object target, String name)
            throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static <T> T field(Object target, String name, Class<T> type)
            throws ReflectiveOperationException {
        // Throws ClassCastException when the field holds a value of another type.
        return type.cast(field(target, name));
    }
}
