/*
 * Builds the launcher's settings screen as four tabbed pages and grafts it, along with the update
 * controls of an existing host panel, into that host panel. install pulls the host's buttons,
 * confirm row, status area and progress component out by field name. It then builds a
 * LauncherSettings, clears the host and lays it out again as a "Settings" tab and an "Updates &
 * repair" tab. The result is cached as a host client property, so later calls return the same
 * instance. Each control reads its starting value from LibraryState or a service and writes back
 * when changed. Every page reports the outcome in one shared status area.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public final class LauncherSettings extends JPanel {
    final AppContext app;
    final JFrame frame;
    final JTabbedPane pages = new JTabbedPane();
    /**
     * Status line shared by all four pages. Every listener overwrites it with "Saved."-style text
     * or with the exception message from LibraryUi.message.
     */
    final JTextArea status = note("Changes are saved when you select them.",2);
    final JComboBox<String> themes = new JComboBox<>(new String[]{"Graphite","Midnight","Light","High contrast","Custom colors"});
    /**
     * Colour text fields keyed by name in insertion order. customValues walks them in that order
     * and builds its map with the same keys.
     */
    final Map<String,JTextField> colors = new LinkedHashMap<>();
    /**
     * True only between the moment applyCustom starts applying the custom theme and its finally
     * block, which also spans the programmatic themes.setSelectedIndex(4).
     */
    boolean changing;

    /**
     * app and frame are assigned before the page builders run because sync() reads app.servers
     * straight away. The tab order set here fixes each page's index in pages.
     */
    private LauncherSettings(AppContext app,JFrame frame){
        super(new BorderLayout(0,10));
        this.app=app;
        this.frame=frame;
        setBackground(ModernTheme.BACKGROUND);
        setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        pages.addTab("Appearance",appearance());
        pages.addTab("General",general());
        pages.addTab("Sync & privacy",sync());
        pages.addTab("Network",network());
        add(pages);add(status,BorderLayout.SOUTH);
        LibraryUi.style(this);
    }

    /**
     * Idempotent per host panel: a second call finds the cached instance and returns it without
     * touching the layout again. Any failure from LibraryUi.field, such as a missing name,
     * propagates before the host is modified.
     */
    public static LauncherSettings install(JPanel panel,AppContext app,JFrame frame)throws Exception{
        Object existing=panel.getClientProperty("astra.preferences");
        if(existing instanceof LauncherSettings settings)return settings;

        // The host's own components are captured before removeAll and placed in the new updates
        // tab, so they keep whatever listeners they already carry.
        JButton check=(JButton)LibraryUi.field(panel,"check");
        JButton auto=(JButton)LibraryUi.field(panel,"auto");
        JButton repair=(JButton)LibraryUi.field(panel,"repair");
        JButton uninstall=(JButton)LibraryUi.field(panel,"uninstall");
        JPanel confirm=(JPanel)LibraryUi.field(panel,"confirmRow");
        JTextArea status=(JTextArea)LibraryUi.field(panel,"status");
        JComponent progress=(JComponent)LibraryUi.field(panel,"progress");

        LauncherSettings settings=new LauncherSettings(app,frame);
        JPanel updates=new JPanel(new BorderLayout(0,12));updates.setOpaque(false);
        updates.setBorder(BorderFactory.createEmptyBorder(16,12,12,12));

        JPanel top=new JPanel();top.setOpaque(false);top.setLayout(new BoxLayout(top,BoxLayout.Y_AXIS));
        top.add(note("Astra Client "+NativeDesktop.VERSION+"\nKeep Astra updated. Your Minecraft instances and accounts are kept during launcher maintenance.",3));
        top.add(LibraryUi.row(auto,check));top.add(Box.createVerticalStrut(16));top.add(note("Installation",1));
        top.add(LibraryUi.row(repair,uninstall));top.add(confirm);updates.add(top,BorderLayout.NORTH);

        JPanel statusPanel=new JPanel(new BorderLayout(0,5));statusPanel.setOpaque(false);statusPanel.add(status);statusPanel.add(progress,BorderLayout.SOUTH);
        updates.add(statusPanel,BorderLayout.SOUTH);

        // removeAll only drops what is still attached. The captured controls have already been
        // moved into updates or statusPanel, because adding a component to a new parent detaches
        // it from the old one.
        panel.removeAll();panel.setBorder(BorderFactory.createEmptyBorder(18,18,14,18));panel.setLayout(new BorderLayout(0,12));
        JLabel title=LibraryUi.label("Launcher");title.setFont(new Font("Segoe UI",Font.BOLD,24));panel.add(title,BorderLayout.NORTH);
        JTabbedPane tabs=new JTabbedPane();tabs.addTab("Settings",settings);tabs.addTab("Updates & repair",updates);panel.add(tabs);
        // The client property is stored last, so an exception earlier in the build leaves no
        // cached instance and the next call rebuilds.
        panel.putClientProperty("astra.preferences",settings);LibraryUi.style(panel);panel.revalidate();return settings;
    }

    /**
     * Read-only word-wrapped text sized to the given rows and 30 columns, painted transparent in
     * the muted theme colour.
     */
    static JTextArea note(String text,int rows){JTextArea area=new JTextArea(text,rows,30);area.setEditable(false);area.setLineWrap(true);area.setWrapStyleWord(true);area.setOpaque(false);area.setForeground(ModernTheme.MUTED);return area;}
    JPanel page(String text){JPanel panel=new JPanel(new BorderLayout(0,12));panel.setOpaque(false);panel.setBorder(BorderFactory.createEmptyBorder(12,8,8,8));panel.add(note(text,2),BorderLayout.NORTH);return panel;}
    /**
     * Each component gets its own grid row at column 0, stretched horizontally with an 8-pixel gap
     * below. A trailing glue row with weighty 1 takes all spare height so the rows stay pinned to
     * the top. For example, three components fill rows 0–2 and the glue fills row 3.
     */
    JPanel stack(Component... components){JPanel panel=new JPanel(new GridBagLayout());panel.setOpaque(false);GridBagConstraints c=new GridBagConstraints();c.gridx=0;c.weightx=1;c.anchor=GridBagConstraints.NORTHWEST;c.fill=GridBagConstraints.HORIZONTAL;c.insets=new Insets(0,0,8,0);for(int i=0;i<components.length;i++){c.gridy=i;panel.add(components[i],c);}c.gridy=components.length;c.weighty=1;c.fill=GridBagConstraints.BOTH;c.insets=new Insets(0,0,0,0);panel.add(Box.createVerticalGlue(),c);return panel;}

    /**
     * The initial state parses the stored string, falling back to the default written as text. A
     * missing key with fallback true gives "true", so the box starts checked. Any stored value
     * other than "true" (ignoring case) starts unchecked. Every toggle is written immediately.
     */
    JCheckBox preference(String text,String key,boolean fallback){JCheckBox box=LauncherControls.checkbox(text,Boolean.parseBoolean(LibraryState.get(key,Boolean.toString(fallback))));box.addActionListener(event->{try{LibraryState.set(key,Boolean.toString(box.isSelected()));status.setText("Saved.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});return box;}

    /**
     * Prefers the window the panel is shown in. Before it is shown, it uses the frame's content
     * pane, or the panel itself when frame is null.
     */
    Component root(){Window owner=SwingUtilities.getWindowAncestor(this);return owner==null?frame==null?this:frame.getContentPane():owner;}

    JPanel appearance(){
        return AppearanceEditor.create(this);
    }

    /**
     * Every field must be exactly "#" plus six hex digits after stripping, so " #1a2B3c " passes
     * while "#fff" throws. The first bad field aborts the whole call, so no partial map is
     * returned.
     */
    Map<String,Color> customValues(){Map<String,Color> values=new LinkedHashMap<>();for(Map.Entry<String,JTextField> entry:colors.entrySet()){String value=entry.getValue().getText().strip();if(!value.matches("#[A-Fa-f0-9]{6}"))throw new IllegalArgumentException("Use six-digit colors, such as #202020.");values.put(entry.getKey(),Color.decode(value));}return values;}

    /**
     * Parsing and ModernTheme.validate run before changing is set, so invalid input leaves the
     * current theme alone. Index 4 is "Custom colors". The finally block clears changing on every
     * path.
     */
    void applyCustom(){try{Map<String,Color> values=customValues();ModernTheme.validate(values);changing=true;ModernTheme.apply("custom",values,root());themes.setSelectedIndex(4);status.setText("Custom colors applied and saved.");}catch(Exception ex){changing=false;status.setText(LibraryUi.message(ex));status.setToolTipText(status.getText());}finally{changing=false;}}

    JPanel general(){
        JPanel panel=page("Choose how Astra behaves. Keeping it open lets crash help, server sync and play-time recording work.");
        // ids runs parallel to the combo labels. A stored "tools" is shown as News. An
        // unrecognised id matches nothing and leaves the box on its default first item, Play.
        JComboBox<String> home=new JComboBox<>(new String[]{"Play","Instances","Library","News"});home.setPreferredSize(new Dimension(170,34));String[] ids={"play","instances","library","news"};String current=LibraryState.get("launcher.home","play");if(current.equals("tools"))current="news";for(int i=0;i<ids.length;i++)if(ids[i].equals(current))home.setSelectedIndex(i);
        home.addActionListener(event->{try{LibraryState.set("launcher.home",ids[home.getSelectedIndex()]);status.setText("Start page saved.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        // Only the stored value "minimize" selects the second option; anything else, including a
        // missing key, shows "Keep launcher visible".
        JComboBox<String> minecraft=new JComboBox<>(new String[]{"Keep launcher visible","Minimize launcher"});minecraft.setPreferredSize(new Dimension(240,34));minecraft.setSelectedIndex(LibraryState.get("launcher.onPlay","keep").equals("minimize")?1:0);
        minecraft.addActionListener(event->{try{LibraryState.set("launcher.onPlay",minecraft.getSelectedIndex()==1?"minimize":"keep");status.setText("Saved.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        panel.add(stack(LibraryUi.row(LibraryUi.label("Open on"),home),LibraryUi.row(LibraryUi.label("When Minecraft starts"),minecraft),preference("Restore Astra when Minecraft closes","launcher.restore",true),preference("Detect Minecraft crashes automatically","diagnostics.enabled",true),preference("Open crash help after a crash","diagnostics.autoOpen",true),preference("Load Minecraft news automatically","news.automatic",true)));
        return panel;
    }

    JPanel sync(){
        JPanel panel=page("Choose what stays in sync. Community skin sharing starts automatically. Turn it off for each account in Skins → Community.");
        JCheckBox servers=LauncherControls.checkbox("Sync saved servers with Minecraft",app.servers.enabled());
        servers.addActionListener(event->{try{app.servers.enabled(servers.isSelected());status.setText(servers.isSelected()?"Server sync enabled. Changes are merged without replacing an active game's files.":"Server sync disabled. Saved server lists stay separate.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        // Re-reads app.servers.enabled() each time the page starts showing, so the box follows the
        // service and not just the value read at construction.
        panel.addHierarchyListener(event->{if((event.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED)!=0&&panel.isShowing())servers.setSelected(app.servers.enabled());});
        // Does nothing when the settings were installed without a frame.
        JButton library=LauncherControls.button("Open Skin library",false);library.addActionListener(event->{if(frame!=null)LauncherRefinements.show(frame,"skins");});
        JCheckBox playTime=LauncherControls.checkbox("Record play time while Astra is open",PlayTime.enabled());
        playTime.addActionListener(event->{try{PlayTime.enabled(playTime.isSelected());status.setText("Play-time preference saved.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        servers.setToolTipText("Import servers added or renamed in Minecraft. Turn off to keep the lists separate.");
        panel.add(stack(servers,preference("Save the selected account's skin to the local library","skins.autoImport",true),playTime,note("Crash reports stay on your PC. Community sharing never sends account names, UUIDs or Minecraft login tokens.",2),LibraryUi.row(library)));
        return panel;
    }

    JPanel network(){
        JPanel panel=page("Website requests share per-service limits. Server waiting periods always take priority. Downloads have a separate speed limit.");
        // As with the start page, only "gentle" selects the second mode; any other stored value
        // shows Standard.
        JComboBox<String> mode=new JComboBox<>(new String[]{"Standard","Gentle · fewer requests"});mode.setSelectedIndex(LibraryState.get("network.mode","standard").equals("gentle")?1:0);
        mode.addActionListener(event->{try{LibraryState.set("network.mode",mode.getSelectedIndex()==1?"gentle":"standard");status.setText("Request limits saved.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        // The spinner runs from 0 to 1048576 in steps of 256, seeded from DownloadHub.limit() cast
        // to int. commitEdit makes a value typed but not yet committed take effect. Text that
        // cannot be parsed throws, and its message goes to the status line.
        JSpinner download=new JSpinner(new SpinnerNumberModel((int)DownloadHub.limit(),0,1048576,256));download.setPreferredSize(new Dimension(100,34));JButton apply=LauncherControls.button("Apply speed limit",false);apply.addActionListener(event->{try{download.commitEdit();DownloadHub.limit(((Number)download.getValue()).longValue());status.setText("Download limit saved. 0 means unlimited.");}catch(Exception ex){status.setText(LibraryUi.message(ex));}});
        // refresh clears the read-only table and adds one row per ApiBudget.status() entry. A row
        // with used 30 and limit 60 shows "30 / 60". A wait of 12 seconds shows "12 s", and zero
        // or less shows "Ready". The table is filled once at build time.
        DefaultTableModel table=new DefaultTableModel(new Object[]{"Service","Requests / min","Active","Wait"},0){public boolean isCellEditable(int r,int c){return false;}};JTable grid=new JTable(table);grid.setRowHeight(29);Runnable refresh=()->{table.setRowCount(0);for(ApiBudget.Status row:ApiBudget.status())table.addRow(new Object[]{row.service(),row.used()+" / "+row.limit(),row.active(),row.waitSeconds()>0?row.waitSeconds()+" s":"Ready"});};JButton updateStatus=LauncherControls.button("Refresh status",false);updateStatus.addActionListener(event->refresh.run());refresh.run();
        JPanel controls=new JPanel(new BorderLayout(0,4));controls.setOpaque(false);controls.add(LibraryUi.row(LibraryUi.label("Request mode"),mode,updateStatus),BorderLayout.NORTH);controls.add(LibraryUi.row(LibraryUi.label("Download KiB/s"),download,apply),BorderLayout.SOUTH);
        // JTabbedPane toggles the visibility of its page components, so selecting the Network tab
        // fires componentShown and refreshes the table.
        JPanel content=new JPanel(new BorderLayout(0,10));content.setOpaque(false);content.add(controls,BorderLayout.NORTH);content.add(new JScrollPane(grid));panel.add(content);panel.addComponentListener(new ComponentAdapter(){public void componentShown(ComponentEvent event){refresh.run();}});
        return panel;
    }
}
