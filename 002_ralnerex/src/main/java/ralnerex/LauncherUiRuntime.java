/*
 * Reaches into the play shell's fields by name through reflection, including its enclosing object
 * via this$0 and that object's refreshAll method. A missing field makes a sync pass do nothing. On
 * its first pass, ensureBanner moves the shell's NORTH component into a wrapper with a hidden
 * banner card beneath it and caches the result as a client property. An account switch requested
 * from inside the game is consumed on each tick, and its notice is kept on the status label for
 * six seconds.
 */
package ralnerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Keeps the play screen in step with the launch service: button states, the launch banner and account notices. */
public final class LauncherUiRuntime {
    /**
     * Client-property key holding the running timer, so a repeat install on the same component
     * stops the old one first.
     */
    static final String TIMER="astra.runtimeTimer";
    private static final String BANNER="astra.launchBanner";
    private record LaunchBanner(JPanel panel,JLabel title,JLabel detail,JProgressBar progress){}
    private LauncherUiRuntime(){}

    /**
     * Null arguments make this a no-op. Coalescing merges ticks that queue up while the event
     * thread is busy. The invokeLater pass updates the screen without waiting for the first 750 ms
     * tick.
     */
    public static void install(Object shell,LaunchService launch){
        if(shell==null||launch==null)return;
        Timer timer=new Timer(750,ignored->sync(shell,launch));
        timer.setCoalesce(true);
        if(shell instanceof JComponent component){
            if(component.getClientProperty(TIMER) instanceof Timer old)old.stop();
            component.putClientProperty(TIMER,timer);
        }
        timer.start();
        SwingUtilities.invokeLater(()->sync(shell,launch));
    }

    /**
     * Runs on each timer tick. A running game disables play and repair, shows the banner and
     * returns early. Otherwise the banner is hidden, and the buttons are reset only if they still
     * show a running state.
     */
    public static void sync(Object shell,LaunchService launch){
        try{
            JButton play=(JButton)field(shell,"play");
            JButton repair=(JButton)field(shell,"repair");
            JLabel status=(JLabel)field(shell,"status");
            JComboBox<?> selector=(JComboBox<?>)field(shell,"instanceBox");
            JProgressBar progress=(JProgressBar)field(shell,"progress");
            normalizePlayDetails(shell);
            Models.AuthSession selected=consumeInGameAccountChoice(shell);
            // The notice and its expiry are stored on the label itself, so they outlive this call
            // and later ticks can keep showing it.
            String accountNotice=selected==null?null:"Account “"+selected.username+"” selected for the next launch. The running game is unchanged.";
            if(accountNotice!=null){
                status.putClientProperty("astra.accountNotice",accountNotice);
                status.putClientProperty("astra.accountNoticeUntil",System.currentTimeMillis()+6000L);
            }
            Object notice=status.getClientProperty("astra.accountNotice");
            Object noticeUntil=status.getClientProperty("astra.accountNoticeUntil");
            // Example: a choice consumed at time t keeps showDiscard false again once 6000 ms have
            // passed, that is, the notice counts as showing until t + 6000.
            boolean showNotice=notice instanceof String&&noticeUntil instanceof Long until&&until>System.currentTimeMillis();
            boolean running=launch.isGameRunning();
            LaunchBanner strip=ensureBanner(shell);
            if(running){
                boolean minecraftReady=launch.isMinecraftProcessRunning();
                play.setEnabled(false);repair.setEnabled(false);
                // The button reads "STARTING…" until the Minecraft process itself is reported
                // running.
                play.setText(minecraftReady?"RUNNING":"STARTING…");
                String launchDetail=launch.gameStatusText();
                if(strip!=null){
                    strip.panel.setVisible(true);
                    strip.title.setText(minecraftReady?"ASTRA CLIENT  ·  MINECRAFT RUNNING":"ASTRA CLIENT  ·  STARTING MINECRAFT");
                    String latestBridge=InGameBridgeService.latestFeatureNotice();
                    // The bridge's latest feature notice replaces the launch status only once
                    // Minecraft is running and the notice is non-blank.
                    String detail=minecraftReady&&latestBridge!=null&&!latestBridge.isBlank()?latestBridge:launchDetail;
                    strip.detail.setText(detail.isBlank()?"Astra is preparing the selected instance…":detail);
                    strip.progress.setIndeterminate(!minecraftReady);
                    strip.progress.setVisible(!minecraftReady);
                }
                // This only ever hides the progress bar; while starting, it keeps whatever
                // visibility it already had.
                progress.setVisible(!minecraftReady&&progress.isVisible());
                status.setForeground(DesktopLauncherTheme.GREEN_HOVER);
                status.setFont(status.getFont().deriveFont(Font.BOLD,12f));
                status.setVisible(showNotice||!minecraftReady);
                if(showNotice)status.setText((String)notice);
                else if(!launchDetail.isBlank())status.setText(launchDetail);
                return;
            }
            // A live notice wins over every other idle text.
            if(showNotice)status.setText((String)notice);
            // An expired notice still in the label gives way to "Ready", which the reset below
            // skips while the notice shows.
            else if(notice!=null&&notice.equals(status.getText()))status.setText("Ready");
            status.setVisible(true);
            if(strip!=null){strip.panel.setVisible(false);strip.progress.setVisible(false);}
            status.setForeground(DesktopLauncherTheme.MUTED);
            status.setFont(status.getFont().deriveFont(Font.PLAIN,11f));
            // Matching on the button's own running texts makes the reset happen once, on the first
            // idle tick after a game ends, without overriding other button states. Play and repair
            // are enabled only when an instance is selected.
            if("RUNNING".equals(play.getText())||"STARTING…".equals(play.getText())){
                play.setText("PLAY");
                boolean ready=selector.getSelectedItem() instanceof Models.Instance;
                play.setEnabled(ready);repair.setEnabled(ready);
                if(!showNotice)status.setText("Ready");
            }
        }catch(ReflectiveOperationException ignored){}
    }

    /**
     * Returns null when the shell is not a BorderLayout JPanel or has no NORTH component, so sync
     * just skips the banner. Otherwise the banner is built once per panel and then reused from the
     * client property.
     */
    private static LaunchBanner ensureBanner(Object shell){
        if(!(shell instanceof JPanel panel)||!(panel.getLayout() instanceof BorderLayout layout))return null;
        if(panel.getClientProperty(BANNER) instanceof LaunchBanner existing)return existing;
        Component old=layout.getLayoutComponent(BorderLayout.NORTH);
        if(old==null)return null;
        JPanel slot=new JPanel(new BorderLayout(0,6));slot.setOpaque(false);
        // The original NORTH component keeps the top of the new slot, and the hidden card sits
        // under it.
        panel.remove(old);slot.add(old,BorderLayout.NORTH);
        JPanel card=new JPanel(new BorderLayout(0,5));
        card.setBackground(new Color(31,58,34));
        card.setBorder(new CompoundBorder(new LineBorder(DesktopLauncherTheme.GREEN),new EmptyBorder(7,10,7,10)));
        JPanel copy=new JPanel();copy.setOpaque(false);copy.setLayout(new BoxLayout(copy,BoxLayout.Y_AXIS));
        JLabel title=new JLabel("STARTING MINECRAFT");title.setForeground(DesktopLauncherTheme.TEXT);title.setFont(new Font("Segoe UI",Font.BOLD,12));title.setHorizontalAlignment(SwingConstants.CENTER);title.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel detail=new JLabel("Astra is preparing the selected instance…");detail.setForeground(new Color(190,211,188));detail.setFont(new Font("Segoe UI",Font.PLAIN,11));detail.setHorizontalAlignment(SwingConstants.CENTER);detail.setAlignmentX(Component.CENTER_ALIGNMENT);
        copy.add(title);copy.add(detail);card.add(copy,BorderLayout.CENTER);
        JProgressBar progress=new JProgressBar();progress.setIndeterminate(true);progress.setPreferredSize(new Dimension(1,3));progress.setMaximumSize(new Dimension(Integer.MAX_VALUE,3));progress.setBorderPainted(false);progress.setOpaque(true);progress.setBackground(new Color(24,43,27));progress.setForeground(DesktopLauncherTheme.GREEN_HOVER);
        card.add(progress,BorderLayout.SOUTH);card.setVisible(false);slot.add(card,BorderLayout.SOUTH);
        panel.add(slot,BorderLayout.NORTH);panel.revalidate();
        LaunchBanner banner=new LaunchBanner(card,title,detail,progress);
        // Caching the banner here means the NORTH component is wrapped only once, even though sync
        // runs every tick.
        panel.putClientProperty(BANNER,banner);
        return banner;
    }

    /**
     * Turns a two-letter locale code after the Language label into a display name. For example,
     * "<b>Language:</b> en_us" becomes "<b>Language:</b> English (US)". The result no longer
     * matches the pattern, so repeat ticks leave it as is. The Folder and Storage lines are cut up
     * to the next tag.
     */
    private static void normalizePlayDetails(Object shell){
        try{
            JLabel defaults=(JLabel)field(shell,"gameDefaults");
            JLabel info=(JLabel)field(shell,"environmentInfo");
            String defaultsText=defaults.getText();
            if(defaultsText!=null){
                java.util.regex.Matcher m=java.util.regex.Pattern.compile("(?i)(<b>Language:</b>\\s*)([a-z]{2}[_-][a-z]{2})").matcher(defaultsText);
                // quoteReplacement stops "$" or "\" in the text from being read as group
                // references.
                if(m.find())defaultsText=m.replaceFirst(java.util.regex.Matcher.quoteReplacement(m.group(1)+friendlyLanguage(m.group(2))));
                defaults.setText(defaultsText);
            }
            String infoText=info.getText();
            if(infoText!=null)info.setText(infoText.replaceAll("(?i)<br><b>Folder:</b>[^<]*","").replaceAll("(?i)<br><b>Storage:</b>[^<]*",""));
        }catch(ReflectiveOperationException ignored){}
    }

    /**
     * Hyphens and case are normalised first, so "pt-BR" maps to "Português (Brasil)". Unlisted
     * codes come back with underscores turned into hyphens ("ja_jp" gives "ja-jp"), and null gives
     * "Unknown".
     */
    private static String friendlyLanguage(String code){
        String normalized=code==null?"":code.toLowerCase(Locale.ROOT).replace('-','_');
        return switch(normalized){
            case"en_us"->"English (US)";
            case"en_gb"->"English (UK)";
            case"de_de"->"Deutsch (Deutschland)";
            case"fr_fr"->"Français (France)";
            case"es_es"->"Español (España)";
            case"it_it"->"Italiano (Italia)";
            case"pl_pl"->"Polski (Polska)";
            case"pt_br"->"Português (Brasil)";
            default->code==null?"Unknown":code.replace('_','-');
        };
    }

    /**
     * this$0 is the shell's enclosing object, whose app field feeds InGameBridgeService.
     * refreshAll is called only when an account request was actually consumed. Any reflection
     * failure yields null, so no notice is shown.
     */
    private static Models.AuthSession consumeInGameAccountChoice(Object shell){
        try{
            Object owner=field(shell,"this$0");
            Models.AuthSession selected=InGameBridgeService.consumeAccountRequest((AppContext)field(owner,"app"));
            if(selected!=null){
                java.lang.reflect.Method refresh=owner.getClass().getDeclaredMethod("refreshAll");
                refresh.setAccessible(true);refresh.invoke(owner);
            }
            return selected;
        }catch(ReflectiveOperationException ignored){return null;}
    }

    /**
     * getDeclaredField searches only the runtime class itself and not its superclasses.
     * setAccessible lets private fields be read.
     */
    private static Object field(Object owner,String name)throws ReflectiveOperationException{java.lang.reflect.Field field=owner.getClass().getDeclaredField(name);field.setAccessible(true);return field.get(owner);}
}
