/*
 * Builds a library page and adds extra controls to existing pages of a main window, reaching that
 * window's private fields and methods only through reflection. The static helpers at the top read
 * fields, invoke no-argument methods, create buttons and wrapping rows, and apply theme styling
 * recursively. Each attach method checks for a client-property marker first, so a repeated call
 * adds nothing. Panel is a six-tab page. Its background reads run in SwingWorkers, and a result is
 * dropped when a generation counter has moved on. A busy flag lets only one user operation run
 * through work() at a time.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Non-instantiable holder of static helpers and of the nested Panel page.
 */
public final class LibraryUi {
    /**
     * Colours are copied from ModernTheme once, at class initialisation, and are read by label,
     * finishStyle and Panel.
     */
    static java.awt.Color BG=ModernTheme.BACKGROUND,SURFACE=ModernTheme.SURFACE;
    static java.awt.Color TEXT=ModernTheme.TEXT,MUTED=ModernTheme.MUTED;
    /**
     * field() starts at the runtime class and walks up through its superclasses; the first
     * declared field with that name wins, whatever its visibility. NoSuchFieldException is thrown
     * only after the walk passes Object and the class becomes null.
     */
    private LibraryUi(){} static Object field(Object o,String n)throws ReflectiveOperationException{for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())try{var f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(NoSuchFieldException ignored){}throw new NoSuchFieldException(n);}
    /**
     * call() searches only the runtime class's own declared methods and passes no arguments. Any
     * failure becomes an IllegalStateException naming the method, including an exception thrown
     * inside the target and wrapped by invoke.
     */
    static void call(Object o,String n){try{var m=o.getClass().getDeclaredMethod(n);m.setAccessible(true);m.invoke(o);}catch(Exception e){throw new IllegalStateException("Could not refresh "+n,e);}}
    /**
     * The second argument is true for exactly these four captions and false for every other one.
     * Matching is by exact text, so renaming one of these captions also changes how its button is
     * built.
     */
    static JButton button(String t){return LauncherControls.button(t,java.util.Set.of("Import .mrpack","Install selected","Install favorite","Apply limit").contains(t));}
    /**
     * row() lays its children out with WrapFlow, so a row of controls continues onto a new line
     * instead of being clipped, and it leaves the background transparent.
     */
    static JLabel label(String t){var l=new JLabel(t);l.setForeground(TEXT);return l;} static JPanel row(java.awt.Component...c){var p=new JPanel(new WrapFlow());p.setOpaque(false);for(var x:c)p.add(x);return p;}
    // FlowLayout whose preferred size includes the extra rows needed when children wrap.
    static class WrapFlow extends FlowLayout {WrapFlow(){super(LEFT,8,4);}
        /**
         * The usable width is the container's width (or 600 before the first layout), minus the
         * insets and 16, and never less than 180. Visible children are then packed using the same
         * 8 px gap as the constructor. For example, with width 400 and no insets, the limit is
         * 384. Children 200, 150 and 100 wide, each 30 high, give x=358 after the second child.
         * The third child would need 466, so a new row starts. The result is width 358+16=374 and
         * height 30+4+30+8=72.
         */
        @Override public java.awt.Dimension preferredLayoutSize(java.awt.Container p){synchronized(p.getTreeLock()){var in=p.getInsets();int max=Math.max(180,(p.getWidth()>0?p.getWidth():600)-in.left-in.right-16);int w=0,h=0,x=0,r=0;for(var child:p.getComponents()){if(!child.isVisible())continue;var ps=child.getPreferredSize();if(x>0&&x+8+ps.width>max){w=Math.max(w,x);h+=r+4;x=0;r=0;}x+=(x>0?8:0)+ps.width;r=Math.max(r,ps.height);}return new java.awt.Dimension(Math.max(w,x)+in.left+in.right+16,h+r+in.top+in.bottom+8);}}
        /**
         * After the normal placement, the wrapped height is recomputed and stored under
         * "astra.wrapHeight". If it differs from the value stored by the previous layout, the
         * component revalidates so that its parents lay out again with the new height. The first
         * layout only records the value. Once the height is stable, no further revalidation
         * happens.
         */
        @Override public void layoutContainer(java.awt.Container p){super.layoutContainer(p);if(p instanceof JComponent jc){int h=preferredLayoutSize(p).height;var old=jc.getClientProperty("astra.wrapHeight");jc.putClientProperty("astra.wrapHeight",h);if(old instanceof Integer i&&i!=h)jc.revalidate();}}}
    /**
     * The panel must use BorderLayout, because the cast fails otherwise. Any component already in
     * that slot moves to the centre of a new wrapper, and the added one goes below it with a 5 px
     * gap. Appending twice to the same slot nests the wrappers, and the newest component ends up
     * at the bottom.
     */
    static void append(JPanel p,String where,java.awt.Component c){var layout=(BorderLayout)p.getLayout();var old=layout.getLayoutComponent(where);var wrap=new JPanel(new BorderLayout(0,5));wrap.setOpaque(false);if(old!=null){p.remove(old);wrap.add(old,BorderLayout.CENTER);}wrap.add(c,BorderLayout.SOUTH);p.add(wrap,where);}
    /**
     * Unwraps ExecutionException and InvocationTargetException layers, such as those from
     * SwingWorker.get and Method.invoke, to the first other cause. For example, an
     * ExecutionException around IOException("disk full") yields "disk full". A null message falls
     * back to the cause's simple class name.
     */
    static String message(Throwable t){Throwable root=t;while((root instanceof java.util.concurrent.ExecutionException||root instanceof java.lang.reflect.InvocationTargetException)&&root.getCause()!=null)root=root.getCause();return java.util.Objects.toString(root.getMessage(),root.getClass().getSimpleName());}
    /**
     * Instances are shown through InstanceArtwork.selection, and null shows a prompt (as in a
     * combo with no selection). Any other value uses toString. A fresh DefaultListCellRenderer is
     * created for each cell.
     */
    static javax.swing.ListCellRenderer<Object> renderer(){return(list,value,index,selected,focus)->new javax.swing.DefaultListCellRenderer().getListCellRendererComponent(list,value instanceof Models.Instance instance?InstanceArtwork.selection(instance):value==null?"Choose an instance":value.toString(),index,selected,focus);}
    /**
     * The theme pass runs first, so finishStyle can override what it set.
     */
    static void style(java.awt.Component c){DesktopLauncherTheme.styleTree(c);finishStyle(c);}

    /**
     * Handles the component itself, then recurses into every child of any Container, so nested
     * tables and splits are covered. A palette swatch gets back its stored colour after theming. A
     * checkbox gets a fixed size of its text width plus 35, by 32. A table's header is themed and
     * set to 32 high, and it is placed as the column header of the enclosing scroll pane, but only
     * when the table already sits in a viewport.
     */
    static void finishStyle(java.awt.Component c){if(c instanceof JComponent swatch&&swatch.getClientProperty("astra.paletteSwatch") instanceof java.awt.Color paletteColor)swatch.setBackground(paletteColor);if(c instanceof JComboBox<?> combo)LauncherControls.combo(combo);if(c instanceof JSpinner spinner)LauncherControls.spinner(spinner);if(c instanceof JCheckBox check){var size=new java.awt.Dimension(check.getFontMetrics(check.getFont()).stringWidth(check.getText())+35,32);check.setPreferredSize(size);check.setMinimumSize(size);check.setMaximumSize(size);}if(c instanceof JTable t){LauncherControls.table(t);t.setBackground(SURFACE);t.setForeground(TEXT);t.setGridColor(ModernTheme.LINE);t.setSelectionBackground(ModernTheme.color("SELECTION"));t.setSelectionForeground(TEXT);t.getTableHeader().setBackground(SURFACE);t.getTableHeader().setForeground(TEXT);t.getTableHeader().setPreferredSize(new java.awt.Dimension(0,32));var viewport=t.getParent();if(viewport instanceof javax.swing.JViewport&&viewport.getParent()instanceof JScrollPane scroll)scroll.setColumnHeaderView(t.getTableHeader());}if(c instanceof JSplitPane split){LauncherControls.split(split);split.setBorder(BorderFactory.createEmptyBorder());split.setDividerSize(6);split.setBackground(BG);}if(c instanceof JTabbedPane tabs)LauncherControls.tabs(tabs);if(c instanceof JSeparator separator){separator.setForeground(ModernTheme.LINE);separator.setBackground(BG);separator.setOpaque(false);}if(c instanceof java.awt.Container box)for(var child:box.getComponents())finishStyle(child);}

    // Hooks the library page, navigation entry and page extras into the main frame through reflection.
    public static List<Models.Instance> filterInstances(List<Models.Instance> instances,Object sourcePanel){String group=sourcePanel instanceof JPanel p?(String)p.getClientProperty("astra.groupFilter"):null;return LibraryState.ordered(instances,group);}public static void attach(JFrame frame){try{JPanel content=(JPanel)field(frame,"content");if(content.getClientProperty("astra.library")!=null)return;AppContext app=(AppContext)field(frame,"app");Panel page=new Panel(app,()->call(frame,"refreshAll"));Map<?,?> nav=(Map<?,?>)field(frame,"nav");JPanel rail=(JPanel)((java.awt.Component)nav.get("instances")).getParent();Class<?> icon=Class.forName("ralnerex.MainFrame$IconType");Field folder=icon.getDeclaredField("FOLDER");folder.setAccessible(true);Method addNav=frame.getClass().getDeclaredMethod("addNav",JPanel.class,String.class,String.class,icon);addNav.setAccessible(true);addNav.invoke(frame,rail,"library","Library",folder.get(null));int logs=rail.getComponentZOrder((java.awt.Component)nav.get("logs"));if(logs>=0)rail.setComponentZOrder((java.awt.Component)nav.get("library"),logs);content.add(page,"library");content.putClientProperty("astra.library",page);java.util.function.Consumer<String> open=tab->{page.refreshInstances();page.tabs.setSelectedIndex(page.tabs.indexOfTab(tab));try{Method show=frame.getClass().getDeclaredMethod("showPage",String.class);show.setAccessible(true);show.invoke(frame,"library");}catch(Exception e){throw new IllegalStateException(e);}};attachMods((JPanel)field(frame,"modsPage"),"mod",open);attachMods((JPanel)field(frame,"shadersPage"),"shader",open);attachMods((JPanel)field(frame,"resourcePacksPage"),"resourcepack",open);attachInstances((JPanel)field(frame,"instancesPage"),app,open);attachServers((JPanel)field(frame,"serversPage"),app,()->call(frame,"refreshAll"));style(page);rail.revalidate();}catch(Exception e){throw new IllegalStateException("Could not attach launcher library",e);}}
    /**
     * Expects a private JList field named "results". Save is enabled only while the selected item
     * is a ModSearchHit, and changing the selection resets its caption. A favorite is stored under
     * the given type with the project id and title. The strings passed to open must match Panel
     * tab titles exactly. For "mod" pages only, an updates button is added, and the row is hidden
     * only when "astra.modBrowserActive" is exactly Boolean.FALSE; null or true shows it.
     */
    public static void attachMods(JPanel page,String type,java.util.function.Consumer<String> open)throws Exception{if(page.getClientProperty("astra.libraryActions")!=null)return;JList<Object>results=(JList<Object>)field(page,"results");JButton save=button("Save favorite"),favorites=button("Favorites");save.setEnabled(false);results.addListSelectionListener(e->{save.setEnabled(results.getSelectedValue()instanceof Models.ModSearchHit);save.setText("Save favorite");});save.addActionListener(e->{if(!(results.getSelectedValue()instanceof Models.ModSearchHit h))return;try{LibraryState.favorite(new LibraryState.Favorite(type,h.projectId(),h.title()),true);save.setText("Saved to favorites");}catch(Exception ex){AstraDialogs.showMessageDialog(page,message(ex),"Astra Client",JOptionPane.ERROR_MESSAGE);}});favorites.addActionListener(e->open.accept("Favorites"));JPanel actions=row(save,favorites);if(type.equals("mod")){JButton updates=button("Mod updates");updates.addActionListener(e->open.accept("Mod updates"));actions.add(updates);}append(page,BorderLayout.SOUTH,actions);style(actions);page.putClientProperty("astra.libraryActions",actions);if(type.equals("mod")){actions.setVisible(!Boolean.FALSE.equals(page.getClientProperty("astra.modBrowserActive")));page.addPropertyChangeListener("astra.modBrowserActive",e->actions.setVisible(!Boolean.FALSE.equals(e.getNewValue())));}}
    /**
     * The group combo is rebuilt as "All groups" and "Ungrouped", followed by the distinct
     * non-blank groups sorted case-insensitively. "Alpha" and "alpha" collapse into whichever
     * comes first. The filter property becomes null for all groups, "" for ungrouped, and the
     * group name otherwise, and filterInstances reads it back when applyFilter runs. A new group
     * name is trimmed, limited to 40 characters and must not equal either fixed entry. An empty
     * name is accepted. Pin toggles the stored pinned state.
     */
    public static void attachInstances(JPanel page,AppContext app,java.util.function.Consumer<String> open)throws Exception{if(page.getClientProperty("astra.libraryGroups")!=null)return;JList<Object>list=(JList<Object>)field(page,"list");JComboBox<String>group=new JComboBox<>();group.setPreferredSize(new java.awt.Dimension(140,30));JTextField name=new JTextField(12);name.setToolTipText("Group name; leave empty to remove the group");JButton saveGroup=button("Set group"),pin=button("Pin"),modpacks=button("Modpacks");Runnable refresh=()->{Object current=group.getSelectedItem();group.removeAllItems();group.addItem("All groups");group.addItem("Ungrouped");var groups=new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);for(var instance:app.instances.list())if(!LibraryState.group(instance).isBlank())groups.add(LibraryState.group(instance));for(var item:groups)group.addItem(item);if(current!=null)group.setSelectedItem(current);};refresh.run();group.addActionListener(e->{Object selected=group.getSelectedItem();page.putClientProperty("astra.groupFilter",selected==null||selected.equals("All groups")?null:selected.equals("Ungrouped")?"":selected.toString());call(page,"applyFilter");});list.addListSelectionListener(e->{if(list.getSelectedValue()instanceof Models.Instance instance){name.setText(LibraryState.group(instance));pin.setText(LibraryState.pinned(instance)?"Unpin":"Pin");}});saveGroup.addActionListener(e->{if(!(list.getSelectedValue()instanceof Models.Instance instance))return;try{String value=name.getText().trim();if(value.length()>40||value.equals("All groups")||value.equals("Ungrouped"))throw new Exception("Use a group name of up to 40 characters.");LibraryState.group(instance,value);refresh.run();call(page,"applyFilter");}catch(Exception ex){AstraDialogs.showMessageDialog(page,message(ex),"Astra Client",JOptionPane.ERROR_MESSAGE);}});pin.addActionListener(e->{if(!(list.getSelectedValue()instanceof Models.Instance instance))return;try{LibraryState.pinned(instance,!LibraryState.pinned(instance));call(page,"applyFilter");}catch(Exception ex){AstraDialogs.showMessageDialog(page,message(ex),"Astra Client",JOptionPane.ERROR_MESSAGE);}});modpacks.addActionListener(e->open.accept("Modpacks"));JPanel actions=row(group,name,saveGroup,pin,modpacks);append(page,BorderLayout.NORTH,actions);style(actions);page.putClientProperty("astra.libraryGroups",actions);}
    /**
     * availability reads the selected server's private "address" field, normalises it with
     * QuickPlay.address and looks up the linked instance id. On any failure the id stays "", so
     * nothing is preselected. The target combo is refilled in library order and cleared, and then
     * the linked instance is selected. Launch is enabled only while both a server and an instance
     * are chosen. Launch also stores the link, and it disables all three controls before starting
     * the worker.
     */
    public static void attachServers(JPanel page,AppContext app,Runnable refreshInstances)throws Exception{if(page.getClientProperty("astra.quickPlay")!=null)return;JList<Object>servers=(JList<Object>)field(page,"list");JComboBox<Models.Instance>target=new JComboBox<>();target.setPreferredSize(new java.awt.Dimension(210,32));target.setRenderer(renderer());JButton link=button("Link instance"),launch=button("Launch & join");JLabel launchStatus=label("Choose a saved server and its Minecraft instance.");Runnable availability=()->{String linked="";try{if(servers.getSelectedValue()!=null)linked=LibraryState.serverInstance(QuickPlay.address((String)field(servers.getSelectedValue(),"address")));}catch(Exception ignored){}target.removeAllItems();for(var instance:LibraryState.ordered(app.instances.list(),null))target.addItem(instance);target.setSelectedIndex(-1);for(int i=0;i<target.getItemCount();i++)if(target.getItemAt(i).id.equals(linked))target.setSelectedIndex(i);launch.setEnabled(target.getSelectedItem()!=null&&servers.getSelectedValue()!=null);};servers.addListSelectionListener(e->{if(!e.getValueIsAdjusting())availability.run();});target.addActionListener(e->launch.setEnabled(target.getSelectedItem()!=null&&servers.getSelectedValue()!=null));link.addActionListener(e->{try{if(!(target.getSelectedItem()instanceof Models.Instance instance)||servers.getSelectedValue()==null)throw new Exception("Choose a saved server and an instance.");String address=QuickPlay.address((String)field(servers.getSelectedValue(),"address"));LibraryState.serverInstance(address,instance.id);launchStatus.setText("Linked to "+InstanceArtwork.selection(instance));}catch(Exception ex){launchStatus.setText(message(ex));}});launch.addActionListener(e->{try{if(!(target.getSelectedItem()instanceof Models.Instance instance)||servers.getSelectedValue()==null)return;String address=QuickPlay.address((String)field(servers.getSelectedValue(),"address"));LibraryState.serverInstance(address,instance.id);launch.setEnabled(false);link.setEnabled(false);target.setEnabled(false);new javax.swing.SwingWorker<LaunchService.LaunchResult,String>(){
        // Progress lines from the launch are published to the event thread.
        @Override protected LaunchService.LaunchResult doInBackground() throws Exception{return QuickPlay.launch(app,instance,address,event->publish(event));}
        // Published lines may arrive in batches, so only the newest line of each batch is shown.
        @Override protected void process(List<String>events){launchStatus.setText(events.get(events.size()-1));}
        // get() rethrows any launch failure so it appears in the label. On success, the refresh
        // callback runs. The finally block re-enables the three controls in every outcome. The
        // trailing availability.run() fills the combo once when attaching.
        @Override protected void done(){try{get();launchStatus.setText("Minecraft started · joining "+address);refreshInstances.run();}catch(Exception ex){launchStatus.setText(message(ex));}finally{launch.setEnabled(true);link.setEnabled(true);target.setEnabled(true);}}}.execute();}catch(Exception ex){launchStatus.setText(message(ex));}});JPanel actions=new JPanel(new BorderLayout());actions.setOpaque(false);actions.add(row(label("Quick launch"),target,link,launch),BorderLayout.NORTH);actions.add(launchStatus,BorderLayout.SOUTH);append(page,BorderLayout.SOUTH,actions);style(actions);page.putClientProperty("astra.quickPlay",actions);availability.run();}
    /**
     * Tab indexes are fixed by insertion order: 0 Modpacks, 1 Mod updates, 2 Favorites, 3
     * Screenshots, 4 Downloads, 5 Storage. autoLoad and the download timer test these numbers, so
     * reordering the tabs means updating those checks.
     */
    public static final class Panel extends JPanel {
        final AppContext app;final Runnable refresh;final JTabbedPane tabs=new JTabbedPane();final JComboBox<Models.Instance> instances=new JComboBox<>();
        /**
         * busy is true while a work() task runs, and it blocks refreshInstances and the automatic
         * loads. changing is true while the instance combo is being refilled, so its listener
         * ignores the events that filling causes.
         */
        final JTextArea status=new JTextArea("Choose an instance to manage its content.",2,50);boolean busy,changing;
        /**
         * Only column 0 is editable, and its Boolean class makes it render as a tick box. Rows
         * line up with entries by index.
         */
        final DefaultTableModel updateModel=new DefaultTableModel(new Object[]{"Update","Mod file","Installed","Available","Pinned"},0){@Override public boolean isCellEditable(int r,int c){return c==0;}@Override public Class<?> getColumnClass(int c){return c==0?Boolean.class:String.class;}};
        /**
         * entries matches the update table row for row. scannedInstance holds the id of the
         * instance those entries were scanned for, or "" when there are none.
         */
        final JTable updateTable=new JTable(updateModel);List<ModUpdates.Entry> entries=List.of();String scannedInstance="";
        final DefaultListModel<LibraryState.Favorite> favoriteModel=new DefaultListModel<>();final JList<LibraryState.Favorite> favoriteList=new JList<>(favoriteModel);final JTextArea favoriteInfo=new JTextArea("Select a favorite and check compatibility.");
        /**
         * Raising readGeneration makes any running update or storage read discard its result.
         * automaticUpdates, automaticStorage and compatibilityKey remember the last key loaded, so
         * the same data is not fetched again; clearing one forces a reload.
         */
        final ScreenshotGallery sharedGallery;long readGeneration;String automaticUpdates="";String automaticStorage="";String compatibilityKey="";
        /**
         * The compatibility check has its own counter, so a new favorite selection invalidates
         * only earlier compatibility reads.
         */
        javax.swing.SwingWorker<?,?> updateRead,storageRead,compatibilityRead;long compatibilityGeneration;
        /**
         * downloadTasks matches the downloads table row for row, so that cancel and selection
         * restore can map a row back to its task.
         */
        final DefaultTableModel downloadModel=new DefaultTableModel(new Object[]{"File","Status","Progress","Speed","Remaining"},0){@Override public boolean isCellEditable(int row,int column){return false;}};final JTable downloads=new JTable(downloadModel);List<DownloadHub.Task> downloadTasks=List.of();final Timer downloadTimer;
        final DefaultTableModel storageModel=new DefaultTableModel(new Object[]{"Content","Size"},0){@Override public boolean isCellEditable(int r,int c){return false;}};
        /**
         * Selecting an instance persists its id under "instance.selected.id" and then resets the
         * page through clearInstance, unless changing is set. The timer refreshes downloads every
         * 600 ms, but only while the page is showing with tab 4 selected. Reload and being shown
         * again both clear the automatic keys, so the current tab is read again. The gallery is
         * created before the tabs because screenshots() returns it.
         */
        public Panel(AppContext app,Runnable refresh){super(new BorderLayout(0,12));this.app=app;this.sharedGallery=new ScreenshotGallery(this::note);this.refresh=refresh;setBorder(new EmptyBorder(18,18,14,18));setBackground(BG);JLabel title=label("Your library");title.setFont(new java.awt.Font("Segoe UI",java.awt.Font.BOLD,25));JLabel hint=label("Your instances, content and screenshots. Automatically up to date.");hint.setForeground(MUTED);instances.setRenderer(renderer());instances.setPreferredSize(new java.awt.Dimension(260,36));JButton reload=button("Refresh");reload.addActionListener(e->{if(!busy){automaticUpdates="";automaticStorage="";refreshInstances();autoLoad();}});JPanel top=new JPanel(new BorderLayout(0,8));top.setOpaque(false);JPanel text=new JPanel(new java.awt.GridLayout(2,1,0,5));text.setOpaque(false);text.add(title);text.add(hint);top.add(text,BorderLayout.NORTH);top.add(row(instances,reload),BorderLayout.SOUTH);add(top,BorderLayout.NORTH);tabs.addTab("Modpacks",modpacks());tabs.addTab("Mod updates",updates());tabs.addTab("Favorites",favorites());tabs.addTab("Screenshots",screenshots());tabs.addTab("Downloads",downloads());tabs.addTab("Storage",storage());add(tabs,BorderLayout.CENTER);status.setEditable(false);status.setLineWrap(true);status.setWrapStyleWord(true);status.setOpaque(false);status.setForeground(MUTED);add(status,BorderLayout.SOUTH);instances.addActionListener(e->{if(changing)return;if(instances.getSelectedItem()instanceof Models.Instance selected){try{this.app.config.set("instance.selected.id",selected.id);this.app.config.save();}catch(Exception error){status.setText(message(error));}}clearInstance();});tabs.addChangeListener(e->autoLoad());downloadTimer=new Timer(600,event->{if(isShowing()&&tabs.getSelectedIndex()==4)refreshDownloads();});refreshInstances();refreshFavorites();style(this);addComponentListener(new ComponentAdapter(){@Override public void componentShown(ComponentEvent event){automaticUpdates="";automaticStorage="";refreshInstances();autoLoad();}});}
        /**
         * The timer runs only while the panel is in a displayable hierarchy. On removal,
         * readGeneration is raised and the update and storage reads are cancelled, so their done()
         * handlers change nothing.
         */
        @Override public void addNotify(){super.addNotify();downloadTimer.start();}@Override public void removeNotify(){downloadTimer.stop();readGeneration++;if(updateRead!=null)updateRead.cancel(true);if(storageRead!=null)storageRead.cancel(true);super.removeNotify();}
        /**
         * Invalidates every background read and clears all cached keys, so the next autoLoad
         * rescans. The update and storage tables are emptied, and the gallery is pointed at the
         * selected instance's game directory, or at null. Finally the current tab is reloaded for
         * the new instance.
         */
        void clearInstance(){readGeneration++;if(updateRead!=null)updateRead.cancel(true);if(storageRead!=null)storageRead.cancel(true);if(compatibilityRead!=null)compatibilityRead.cancel(true);compatibilityGeneration++;compatibilityKey="";var selected=instances.getSelectedItem()instanceof Models.Instance i?i:null;status.setText(selected==null?"Choose an instance to manage its content.":"Managing "+selected.name+" · Minecraft "+selected.minecraftVersion);entries=List.of();scannedInstance="";automaticUpdates="";automaticStorage="";updateModel.setRowCount(0);storageModel.setRowCount(0);favoriteInfo.setText("Select a favorite to check compatibility automatically.");sharedGallery.instance(selected,selected==null?null:app.instances.gameDir(selected));autoLoad();}
        /**
         * Returns at once while busy. The id to reselect is the persisted one when it is set,
         * otherwise the previous selection's id. If no item matches, the selection left by filling
         * the combo stands. changing is set inside try/finally, so the flag is cleared even if
         * filling fails. A different id or game version, or a null on either side, triggers a full
         * clearInstance. Otherwise only the gallery and the current tab are refreshed, and the
         * unchanged keys stop a rescan.
         */
        public void refreshInstances(){if(busy)return;var previous=(Models.Instance)instances.getSelectedItem();String persistedId=app.config.get("instance.selected.id","");String selectedId=persistedId.isEmpty()?previous==null?"":previous.id:persistedId;changing=true;try{instances.removeAllItems();for(var instance:LibraryState.ordered(app.instances.list(),null))instances.addItem(instance);for(int i=0;i<instances.getItemCount();i++)if(instances.getItemAt(i).id.equals(selectedId)){instances.setSelectedIndex(i);break;}}finally{changing=false;}sharedGallery.sources(app.instances.list().stream().map(instance->new ScreenshotGallery.Source(instance.id,instance.name,app.instances.gameDir(instance))).toList());Models.Instance selected=(Models.Instance)instances.getSelectedItem();if(previous==null||selected==null||!previous.id.equals(selected.id)||!Objects.equals(previous.minecraftVersion,selected.minecraftVersion))clearInstance();else{sharedGallery.instance(selected,app.instances.gameDir(selected));autoLoad();}}
        /**
         * The gallery is active only on tab 3. Downloads refresh even while busy because that only
         * reads the queue. The favorites, updates and storage loads wait until no operation is
         * running.
         */
        void autoLoad(){sharedGallery.setActive(tabs.getSelectedIndex()==3);if(tabs.getSelectedIndex()==4)refreshDownloads();if(busy)return;if(tabs.getSelectedIndex()==2){refreshFavorites();autoCompatibility();}if(tabs.getSelectedIndex()==1)autoUpdates();if(tabs.getSelectedIndex()==5)autoStorage();}
        /**
         * The key combines instance id, game version and loader, so changing any of them forces a
         * new scan. The key is stored before the scan finishes, so a failed scan is not retried
         * automatically until something clears the key. The generation is captured at start, and
         * done() does nothing if it has changed since. The scan's progress lines are ignored here.
         */
        void autoUpdates(){if(!(instances.getSelectedItem()instanceof Models.Instance instance))return;String key=instance.id+"/"+instance.minecraftVersion+"/"+instance.loader;if(key.equals(automaticUpdates))return;automaticUpdates=key;long generation=readGeneration;status.setText("Checking compatible mod updates…");if(updateRead!=null)updateRead.cancel(true);updateRead=new javax.swing.SwingWorker<List<ModUpdates.Entry>,Void>(){@Override protected List<ModUpdates.Entry>doInBackground()throws Exception{return new ModUpdates(app).scan(instance,line->{});}@Override protected void done(){if(generation!=readGeneration)return;try{entries=get();scannedInstance=instance.id;renderUpdates(instance);status.setText(entries.stream().filter(ModUpdates.Entry::available).count()+" compatible mod updates · "+instance.name);}catch(java.util.concurrent.CancellationException ignored){}catch(Exception error){status.setText(message(error));}}};updateRead.execute();}
        /**
         * The key is the instance id plus its directory. Each per-category size from the result
         * becomes a row, followed by a Total row. The status line also reports the counts of
         * skipped links and unreadable entries.
         */
        void autoStorage(){if(!(instances.getSelectedItem()instanceof Models.Instance instance))return;String key=instance.id+"/"+app.instances.dir(instance);if(key.equals(automaticStorage))return;automaticStorage=key;long generation=readGeneration;status.setText("Calculating storage…");if(storageRead!=null)storageRead.cancel(true);storageRead=new javax.swing.SwingWorker<LibraryFiles.Storage,Void>(){@Override protected LibraryFiles.Storage doInBackground()throws Exception{return LibraryFiles.storage(app.instances.dir(instance));}@Override protected void done(){if(generation!=readGeneration)return;try{var result=get();storageModel.setRowCount(0);result.bytes().forEach((name,bytes)->storageModel.addRow(new Object[]{name,LibraryFiles.size(bytes)}));storageModel.addRow(new Object[]{"Total",LibraryFiles.size(result.total())});status.setText(instance.name+" · "+LibraryFiles.size(result.total())+" · Skipped links: "+result.links()+" · Unreadable entries: "+result.unreadable());}catch(java.util.concurrent.CancellationException ignored){}catch(Exception error){status.setText(message(error));}}};storageRead.execute();}
        /**
         * Runs only when both an instance and a favorite are selected. The key includes the
         * favorite id, so selecting another favorite checks again. The generation is raised before
         * the worker starts, so any earlier check is discarded in done(). Only the first
         * compatible entry's version number is shown.
         */
        void autoCompatibility(){if(!(instances.getSelectedItem()instanceof Models.Instance instance))return;LibraryState.Favorite favorite=favoriteList.getSelectedValue();if(favorite==null)return;String key=instance.id+"/"+instance.minecraftVersion+"/"+favorite.id();if(key.equals(compatibilityKey))return;compatibilityKey=key;long generation=++compatibilityGeneration;if(compatibilityRead!=null)compatibilityRead.cancel(true);favoriteInfo.setText("Checking "+favorite.title()+" for Minecraft "+instance.minecraftVersion+"…");compatibilityRead=new javax.swing.SwingWorker<List<Map<String,Object>>,Void>(){@Override protected List<Map<String,Object>>doInBackground()throws Exception{return new LibraryRepository(app.http).compatible(instance,favorite.id(),favorite.type());}@Override protected void done(){if(generation!=compatibilityGeneration)return;try{var compatible=get();favoriteInfo.setText(favorite.title()+"\nMinecraft "+instance.minecraftVersion+" · "+instance.loader+"\n\n"+(compatible.isEmpty()?"No matching download available.":"Compatible download: "+LibraryRepository.number(compatible.get(0))));}catch(java.util.concurrent.CancellationException ignored){}catch(Exception error){favoriteInfo.setText(message(error));}}};compatibilityRead.execute();}
        /**
         * The thrown message is what callers show in the status line through message().
         */
        Models.Instance selected()throws Exception{if(instances.getSelectedItem()instanceof Models.Instance i)return i;throw new Exception("Choose an instance first.");}
        /**
         * Callers may run on worker threads, so the text is posted to the event thread.
         */
        void note(String text){SwingUtilities.invokeLater(()->status.setText(text));}
        <T> void work(String text,Callable<T>task,java.util.function.Consumer<T>done){if(busy){status.setText("Wait for the current operation to finish.");return;}readGeneration++;if(updateRead!=null)updateRead.cancel(true);if(storageRead!=null)storageRead.cancel(true);automaticUpdates="";automaticStorage="";busy=true;instances.setEnabled(false);status.setText(text);new javax.swing.SwingWorker<T,Void>(){@Override protected T doInBackground()throws Exception{return task.call();}
            // finished becomes true only if the callback itself completes. busy is cleared and the
            // combo re-enabled in every outcome. autoLoad runs only after success, and because
            // work() cleared the automatic keys, the current tab is read again.
            @Override protected void done(){boolean finished=false;try{done.accept(get());finished=true;}catch(Exception error){status.setText(message(error));}finally{busy=false;instances.setEnabled(true);if(finished)autoLoad();}}}.execute();}
        /**
         * Builds the common tab layout: a muted, wrapping description on top, an optional actions
         * row below it, and the body in the centre.
         */
        JPanel page(String description,java.awt.Component actions,java.awt.Component body){JPanel panel=new JPanel(new BorderLayout(0,10));panel.setBorder(new EmptyBorder(12,10,10,10));panel.setBackground(BG);JTextArea text=new JTextArea(description);text.setEditable(false);text.setLineWrap(true);text.setWrapStyleWord(true);text.setRows(2);text.setOpaque(false);text.setForeground(MUTED);JPanel top=new JPanel(new BorderLayout(0,4));top.setOpaque(false);top.add(text,BorderLayout.NORTH);if(actions!=null)top.add(actions,BorderLayout.SOUTH);panel.add(top,BorderLayout.NORTH);if(body!=null)panel.add(body,BorderLayout.CENTER);return panel;}
        /**
         * The optional-mods choice is read on the event thread before the worker starts. The
         * import callback clears busy itself before calling refreshInstances, because that method
         * returns early while busy. The export name replaces every character outside letters,
         * digits, '.', '_', ' ' and '-' with '_', so "My Pack!" becomes "My Pack_.mrpack".
         * ".mrpack" is appended unless the chosen name already ends with it in any case, and an
         * existing file needs confirmation.
         */
        JPanel modpacks(){JButton importButton=button("Import .mrpack"),exportButton=button("Export instance");JCheckBox optional=LauncherControls.checkbox("Include optional client mods",true);optional.setOpaque(false);optional.setForeground(TEXT);importButton.addActionListener(e->{if(busy)return;java.nio.file.Path file=LauncherControls.modpackFile(this,false,null);if(file==null)return;boolean includeOptional=optional.isSelected();work("Reading modpack…",()->new ModpackService(app).importPack(file,includeOptional,this::note),imported->{status.setText("Imported "+imported.name+". Select it in Play to install Minecraft and launch.");refresh.run();busy=false;refreshInstances();instances.setSelectedItem(imported);});});exportButton.addActionListener(e->{if(busy)return;try{var instance=selected();java.nio.file.Path selected=LauncherControls.modpackFile(this,true,instance.name.replaceAll("[^A-Za-z0-9._ -]","_")+".mrpack");if(selected==null)return;final java.nio.file.Path file=selected.toString().toLowerCase(Locale.ROOT).endsWith(".mrpack")?selected:java.nio.file.Path.of(selected+".mrpack");if(Files.exists(file)&&AstraDialogs.showConfirmDialog(this,"Replace this exported pack?","Export",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;work("Preparing export…",()->{new ModpackService(app).exportPack(instance,file,this::note);return file;},exported->status.setText("Exported "+exported.getFileName()+". Share the pack with friends."));}catch(Exception ex){status.setText(message(ex));}});JTextArea details=new JTextArea("Imports create a separate instance and verify downloaded files. Supported loaders: vanilla, Fabric and Forge.\n\nExports include mods, resource packs, shaders and content configuration. Accounts, worlds, logs, screenshots and Astra's bridge are excluded. Local files without a Modrinth download are included. Export needs an internet connection.\n\nImported Fabric packs start with automatic Astra presets disabled. Choose them in Mods > Automatic mods and confirm the selection. Launcher graphics and server preferences still apply at game start.");details.setEditable(false);details.setLineWrap(true);details.setWrapStyleWord(true);return page("Share matching Minecraft, loader and mod versions in one portable modpack.",row(importButton,exportButton,optional),new JScrollPane(details));}
        /**
         * Scans inside InstanceOperations.edit and keeps only available updates whose project has
         * no pin. If none remain, it returns 0 without calling apply. The table is cleared
         * afterwards because the old entries no longer match the files on disk.
         */
        public void updateAll(){try{Models.Instance instance=selected();work("Checking and updating compatible mods…",()->InstanceOperations.edit(app,()->{ModUpdates updates=new ModUpdates(app);var found=updates.scan(instance,this::note);var unpinned=found.stream().filter(entry->entry.available()&&LibraryState.pin(instance,LibraryRepository.project(entry.installed())).isEmpty()).toList();return unpinned.isEmpty()?0:updates.apply(instance,found,unpinned,this::note);}),count->{entries=List.of();updateModel.setRowCount(0);status.setText(count==0?"No compatible unpinned updates. Unknown local files and pinned versions were kept.":"Updated "+count+" mod files. Pinned versions and unknown local files were kept.");refresh.run();});}catch(Exception e){status.setText(message(e));}}
        /**
         * Select available ticks exactly the rows that are available and unpinned. Pin works only
         * on a row scanned for the current instance and identified by Modrinth. It clears an
         * existing pin, or else pins the installed version id. Install selected collects ticked
         * rows by index. It captures entries in a local before starting, because the field may be
         * replaced while the worker runs. Selecting a row shows that entry's changelog.
         */
        JPanel updates(){JButton check=button("Check updates"),updateSelected=button("Install selected"),pin=button("Pin / unpin"),select=button("Select available");JButton updateAll=LauncherControls.button("Update all mods",true);updateAll.addActionListener(e->updateAll());JTextArea changes=new JTextArea();changes.setEditable(false);changes.setLineWrap(true);changes.setWrapStyleWord(true);check.addActionListener(e->{try{Models.Instance instance=selected();work("Checking installed mods…",()->new ModUpdates(app).scan(instance,this::note),found->{entries=found;scannedInstance=instance.id;renderUpdates(instance);status.setText(found.stream().filter(ModUpdates.Entry::available).count()+" compatible release updates found.");});}catch(Exception ex){status.setText(message(ex));}});select.addActionListener(e->{try{Models.Instance instance=selected();for(int i=0;i<entries.size();i++)updateModel.setValueAt(entries.get(i).available()&&LibraryState.pin(instance,LibraryRepository.project(entries.get(i).installed())).isEmpty(),i,0);}catch(Exception ex){status.setText(message(ex));}});pin.addActionListener(e->{if(busy)return;try{Models.Instance instance=selected();int row=updateTable.getSelectedRow();if(row<0||!scannedInstance.equals(instance.id))return;var entry=entries.get(row);if(!entry.known())throw new Exception("This local file is not identified by Modrinth.");String project=LibraryRepository.project(entry.installed());LibraryState.pin(instance,project,LibraryState.pin(instance,project).isEmpty()?LibraryRepository.id(entry.installed()):null);renderUpdates(instance);status.setText("Version pin saved.");}catch(Exception ex){status.setText(message(ex));}});updateSelected.addActionListener(e->{try{Models.Instance instance=selected();if(!scannedInstance.equals(instance.id))throw new Exception("Check updates for this instance first.");List<ModUpdates.Entry> selectedUpdates=new ArrayList<>();for(int i=0;i<entries.size();i++)if(Boolean.TRUE.equals(updateModel.getValueAt(i,0)))selectedUpdates.add(entries.get(i));List<ModUpdates.Entry> scanned=entries;work("Preparing updates and required dependencies…",()->new ModUpdates(app).apply(instance,scanned,selectedUpdates,this::note),count->{entries=List.of();updateModel.setRowCount(0);status.setText("Updated "+count+" files. Check again to refresh the list.");refresh.run();});}catch(Exception ex){status.setText(message(ex));}});updateTable.getSelectionModel().addListSelectionListener(e->{int row=updateTable.getSelectedRow();if(row>=0&&row<entries.size()){changes.setText(Json.str(entries.get(row).latest().get("changelog"),"No changelog available."));changes.setCaretPosition(0);}});updateTable.setRowHeight(30);updateTable.getColumnModel().getColumn(0).setMaxWidth(65);JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,new JScrollPane(updateTable),new JScrollPane(changes));split.setResizeWeight(.7);return page("Choose compatible release updates. Dependencies are included. Pins and conflicts stop changes. Checks cover identified Modrinth files.",row(updateAll,check,select,updateSelected,pin),split);}
        /**
         * Each row starts unticked. A row shows "Pinned" only for an identified file whose project
         * has a stored pin.
         */
        void renderUpdates(Models.Instance instance){updateModel.setRowCount(0);for(var entry:entries)updateModel.addRow(new Object[]{false,entry.file().getFileName().toString(),entry.known()?LibraryRepository.number(entry.installed()):"Local / unidentified",entry.available()?LibraryRepository.number(entry.latest()):"—",entry.known()&&!LibraryState.pin(instance,LibraryRepository.project(entry.installed())).isEmpty()?"Pinned":""});}
        /**
         * Unlike the automatic check, the manual check goes through work(), and for shaders it
         * adds a note about needing a shader loader. Install builds a search hit from the
         * favorite's id, title and type and only forwards status text, ignoring byte progress.
         * After Remove, the list is reloaded from storage.
         */
        JPanel favorites(){JButton check=button("Check compatibility"),install=button("Install favorite"),remove=button("Remove favorite");favoriteList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);favoriteInfo.setEditable(false);favoriteInfo.setLineWrap(true);favoriteInfo.setWrapStyleWord(true);favoriteList.addListSelectionListener(e->{if(!e.getValueIsAdjusting())autoCompatibility();});check.addActionListener(e->{try{Models.Instance instance=selected();LibraryState.Favorite favorite=favoriteList.getSelectedValue();if(favorite==null)return;work("Checking "+favorite.title()+"…",()->new LibraryRepository(app.http).compatible(instance,favorite.id(),favorite.type()),compatible->{favoriteInfo.setText(favorite.title()+"\nMinecraft "+instance.minecraftVersion+" · "+instance.loader+"\n\n"+(compatible.isEmpty()?"No matching download available.":"Compatible download: "+LibraryRepository.number(compatible.get(0)))+(favorite.type().equals("shader")?"\nShaders also need a compatible shader loader, such as Iris.":""));status.setText("Compatibility check finished.");});}catch(Exception ex){status.setText(message(ex));}});install.addActionListener(e->{try{Models.Instance instance=selected();LibraryState.Favorite favorite=favoriteList.getSelectedValue();if(favorite==null)return;work("Installing "+favorite.title()+"…",()->InstanceOperations.edit(app,()->app.modrinth.installContent(instance,new Models.ModSearchHit(favorite.id(),favorite.id(),favorite.title(),"",null,0L,"Modrinth"),favorite.type(),new ModrinthService.Progress(){public void status(String text){note(text);}public void bytes(String file,long done,long total){}})),file->{status.setText("Installed "+favorite.title()+" for "+instance.name);refresh.run();});}catch(Exception ex){status.setText(message(ex));}});remove.addActionListener(e->{try{LibraryState.Favorite favorite=favoriteList.getSelectedValue();if(favorite!=null){LibraryState.favorite(favorite,false);refreshFavorites();status.setText("Favorite removed.");}}catch(Exception ex){status.setText(message(ex));}});JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new JScrollPane(favoriteList),new JScrollPane(favoriteInfo));split.setResizeWeight(.45);return page("Save projects from Mods, Resource packs or Shaders, then reuse them across Minecraft versions.",row(check,install,remove),split);}
        /**
         * If the stored list equals the current model, nothing changes, which keeps the selection
         * and avoids firing selection events. Otherwise the model is refilled and the previous
         * favorite reselected. If that fails, the first entry is selected when the list has any.
         */
        void refreshFavorites(){var selected=favoriteList.getSelectedValue();var favorites=LibraryState.favorites();if(Collections.list(favoriteModel.elements()).equals(favorites))return;favoriteModel.clear();for(var favorite:favorites)favoriteModel.addElement(favorite);if(selected!=null)favoriteList.setSelectedValue(selected,true);if(favoriteList.getSelectedIndex()<0&&!favoriteModel.isEmpty())favoriteList.setSelectedIndex(0);}
        /**
         * Returns the single gallery created in the constructor, so refreshInstances and autoLoad
         * steer the same component that is shown.
         */
        JPanel screenshots(){return sharedGallery;}
        /**
         * The limit spinner ranges from 0 to 1048576 in steps of 256 and starts from the stored
         * limit. commitEdit parses any typed text first; invalid text throws and the error is
         * shown in the status line. Cancel maps the selected row to a task through downloadTasks.
         */
        JPanel downloads(){JSpinner limit=new JSpinner(new SpinnerNumberModel((int)DownloadHub.limit(),0,1048576,256));JButton saveLimit=button("Apply limit"),cancel=button("Cancel selected"),clear=button("Clear finished");saveLimit.addActionListener(e->{try{limit.commitEdit();DownloadHub.limit(((Number)limit.getValue()).longValue());status.setText("Limit saved. 0 means unlimited.");}catch(Exception error){status.setText(message(error));}});cancel.addActionListener(e->{int row=downloads.getSelectedRow();if(row>=0&&row<downloadTasks.size()){downloadTasks.get(row).cancel();status.setText("Cancellation requested. Retry the installation if needed.");}});clear.addActionListener(e->{DownloadHub.clearFinished();refreshDownloads();});downloads.setRowHeight(30);return page("Game files, Java, mods and packs share this queue and limit. Launcher self-updates use the separate signed updater.",row(label("Limit KiB/s"),limit,saveLimit,cancel,clear),new JScrollPane(downloads));}
        /**
         * The selected task is remembered before the table is rebuilt and found again with
         * indexOf, so the selection follows the task even if rows move. Progress shows "done /
         * total" only when the total is non-negative. Speed and remaining time are shown only in
         * the "Downloading" state, and remaining time only when it is non-negative.
         */
        void refreshDownloads(){var selectedTask=downloads.getSelectedRow()>=0&&downloads.getSelectedRow()<downloadTasks.size()?downloadTasks.get(downloads.getSelectedRow()):null;downloadTasks=DownloadHub.tasks();downloadModel.setRowCount(0);for(var task:downloadTasks){long remaining=task.remaining();downloadModel.addRow(new Object[]{task.name,task.state,LibraryFiles.size(task.done)+(task.total>=0?" / "+LibraryFiles.size(task.total):""),task.state.equals("Downloading")?LibraryFiles.size((long)task.speed())+"/s":"—",remaining<0||!task.state.equals("Downloading")?"—":remaining+" s"});}int selected=selectedTask==null?-1:downloadTasks.indexOf(selectedTask);if(selected>=0)downloads.setRowSelectionInterval(selected,selected);}
        /**
         * Refresh clears the storage key and calls autoStorage directly, so it runs even when the
         * Storage tab is not the one selected. Opening the folder goes through work(), so the
         * desktop call runs off the event thread.
         */
        JPanel storage(){JButton refreshButton=button("Refresh storage"),openFolder=button("Open instance folder");refreshButton.addActionListener(e->{automaticStorage="";autoStorage();});openFolder.addActionListener(e->{try{Models.Instance instance=selected();work("Opening instance folder…",()->{Desktop.getDesktop().open(app.instances.dir(instance).toFile());return instance;},opened->status.setText("Instance folder opened."));}catch(Exception ex){status.setText(message(ex));}});JTable table=new JTable(storageModel);table.setRowHeight(34);return page("Storage is calculated automatically for the selected instance. Shared Minecraft assets and Java runtimes are outside these totals.",row(refreshButton,openFolder),new JScrollPane(table));}
    }
}
