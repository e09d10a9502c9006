/*
 * Hooks into an existing launcher frame by reflection: the play page's account name label is
 * replaced with a selector of saved accounts, and the instances page Play button is rerouted
 * through the play page's own launch. attach builds at most one instance per play page and stores
 * it as a client property under KEY, where refresh(frame) finds it. A refresh reloads accounts
 * from the vault and selects the active session; choosing an account makes it the stored auth
 * session. List selection events and a 300 ms timer keep both controls disabled while the play
 * page's progress bar is visible or a game is running.
 */
package ralnerex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class LaunchFlowUi {
    /**
     * The same key with a ".timer" suffix holds the polling timer.
     */
    private static final String KEY="astra.launchFlow";
    /**
     * toString supplies the text the combo box shows.
     */
    private record Account(String uuid,String name){@Override public String toString(){return name;}}
    /**
     * changing is set while refresh rebuilds the combo box, whose item and selection changes fire
     * action events; without it those events would reach selectAccount and switch accounts.
     */
    private final Object frame;private final AppContext app;private final JPanel playPage,instancesPage;private final JComboBox<Account> accounts=new JComboBox<>();private final JButton instancePlay;private boolean changing;
    private LaunchFlowUi(Object frame)throws ReflectiveOperationException{this.frame=frame;app=(AppContext)LibraryUi.field(frame,"app");playPage=(JPanel)LibraryUi.field(frame,"playPage");instancesPage=(JPanel)LibraryUi.field(frame,"instancesPage");
        ((JComboBox<?>)LibraryUi.field(playPage,"instanceBox")).setRenderer(LibraryUi.renderer());
        // The first button labelled exactly "Play" in a depth-first search is taken; construction
        // fails without one.
        instancePlay=findButton(instancesPage,"Play"); if(instancePlay==null)throw new IllegalStateException("Instance Play action is unavailable.");
        // The account name label is replaced by a selector in the same container
        JLabel name=(JLabel)LibraryUi.field(playPage,"accountName");JLabel detail=(JLabel)LibraryUi.field(playPage,"accountSub");Container parent=name.getParent();if(parent==null)throw new IllegalStateException("Play account area is unavailable.");
        accounts.setName("astra.playAccount");accounts.setPreferredSize(new Dimension(190,30));accounts.setMinimumSize(new Dimension(80,30));accounts.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));accounts.setAlignmentX(Component.LEFT_ALIGNMENT);accounts.getAccessibleContext().setAccessibleName("Minecraft account for the next launch");accounts.setToolTipText("Select the Minecraft account used when you press Play.");
        // The selector takes index 0 in the label's old container, and the secondary account label
        // is hidden.
        parent.remove(name);parent.add(accounts,0);detail.setVisible(false);LauncherControls.combo(accounts);
        // Reloading as the popup opens shows accounts saved since the last refresh.
        accounts.addActionListener(e->selectAccount());accounts.addPopupMenuListener(new PopupMenuListener(){public void popupMenuWillBecomeVisible(PopupMenuEvent e){refresh();}public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}public void popupMenuCanceled(PopupMenuEvent e){}});
        // Instance Play is rerouted through the Play page launch
        for(ActionListener listener:instancePlay.getActionListeners())instancePlay.removeActionListener(listener);instancePlay.addActionListener(e->launchSelected());
        ((JList<?>)LibraryUi.field(instancesPage,"list")).addListSelectionListener(e->{if(!e.getValueIsAdjusting())updateEnabled();});
        // Busy state has no event here, so the timer polls it; coalescing merges ticks that queue
        // up.
        playPage.addComponentListener(new ComponentAdapter(){public void componentShown(ComponentEvent e){refresh();}});Timer tick=new Timer(300,e->updateEnabled());tick.setCoalesce(true);tick.start();
        playPage.putClientProperty(KEY,this);playPage.putClientProperty(KEY+".timer",tick);parent.revalidate();refresh();
    }
    /**
     * Calling attach again on the same frame does nothing, because the client property is already
     * set.
     */
    public static void attach(Object frame){try{if(((JPanel)LibraryUi.field(frame,"playPage")).getClientProperty(KEY)==null)new LaunchFlowUi(frame);}catch(ReflectiveOperationException e){throw new IllegalStateException("Could not connect Minecraft launch controls.",e);}}
    /**
     * Does nothing when the frame is not attached or its play page is not a JPanel.
     */
    public static void refresh(Object frame){try{Object flow=LibraryUi.field(frame,"playPage") instanceof JPanel p?p.getClientProperty(KEY):null;if(flow instanceof LaunchFlowUi value)value.refresh();}catch(ReflectiveOperationException e){throw new IllegalStateException("Could not refresh Minecraft accounts.",e);}}
    private void refresh(){if(changing)return;changing=true;try{
        // Accounts without a uuid are dropped, and a missing username gets a generic label.
        Models.AuthSession active=app.auth.session();List<Account> saved=app.vault.loadAll().stream().filter(a->a.uuid!=null&&!a.uuid.isBlank()).map(a->new Account(a.uuid,a.username==null?"Minecraft account":a.username)).toList();
        // A placeholder with an empty uuid marks that nothing is saved; updateEnabled disables the
        // selector in that case.
        accounts.removeAllItems();for(Account account:saved)accounts.addItem(account);if(saved.isEmpty())accounts.addItem(new Account("","No account connected"));
        // The active session is matched by uuid ignoring case; if it is not among the items,
        // nothing stays selected.
        accounts.setSelectedIndex(-1);if(active!=null)for(int i=0;i<accounts.getItemCount();i++)if(accounts.getItemAt(i).uuid().equalsIgnoreCase(active.uuid))accounts.setSelectedIndex(i);
        if(active==null&&saved.isEmpty())accounts.setSelectedIndex(0);
    }finally{changing=false;}updateEnabled();}
    /**
     * Events fired during a refresh, and the placeholder, are ignored.
     */
    private void selectAccount(){if(changing)return;Object value=accounts.getSelectedItem();if(!(value instanceof Account account)||account.uuid().isEmpty())return;
        // vault.select returns null for an account that is gone; on any failure the error is shown
        // and refresh puts the selector back on the active session.
        try{Models.AuthSession session=app.vault.select(account.uuid());if(session==null)throw new IOException("This account is no longer saved. Connect it again under Account.");app.auth.persistSession(session);LibraryUi.call(frame,"refreshAll");((JLabel)LibraryUi.field(playPage,"status")).setText("Ready to play as "+session.username);}catch(Exception e){showError(e);refresh();}
    }
    private boolean busy()throws ReflectiveOperationException{return((JProgressBar)LibraryUi.field(playPage,"progress")).isVisible()||app.gameSession.isGameRunning();}
    /**
     * The selector is enabled only when not busy and the first item is a real account.
     */
    private void updateEnabled(){try{boolean blocked=busy();accounts.setEnabled(!blocked&&accounts.getItemCount()>0&&!accounts.getItemAt(0).uuid().isEmpty());instancePlay.setEnabled(!blocked&&((JList<?>)LibraryUi.field(instancesPage,"list")).getSelectedValue()!=null);}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}}
    /**
     * The instance is read again by id so an entry deleted since the list was filled is reported
     * instead of launched.
     */
    private void launchSelected(){try{if(busy())return;Object value=((JList<?>)LibraryUi.field(instancesPage,"list")).getSelectedValue();if(!(value instanceof Models.Instance selected))return;
        Models.Instance instance=app.instances.get(selected.id);if(instance==null)throw new IOException("This instance no longer exists. Refresh Instances and select it again.");
        ((JTextField)LibraryUi.field(playPage,"instanceSearch")).setText("");app.config.set("instance.selected.id",instance.id);app.config.save();invoke(playPage,"refillInstances",new Class<?>[]{String.class},instance.id);invoke(frame,"showPage",new Class<?>[]{String.class},"play");invoke(playPage,"doPlay",new Class<?>[0]);updateEnabled();
    }catch(Exception e){showError(e);}}
    private void showError(Throwable throwable){try{((JLabel)LibraryUi.field(playPage,"status")).setText(LibraryUi.message(throwable));}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}}
    /**
     * getDeclaredMethod finds only methods declared on the target's own runtime class; an
     * Exception thrown by the method is rethrown as is, while any other cause stays wrapped.
     */
    private static Object invoke(Object target,String name,Class<?>[] parameters,Object... arguments)throws Exception{Method method=target.getClass().getDeclaredMethod(name,parameters);method.setAccessible(true);try{return method.invoke(target,arguments);}catch(InvocationTargetException e){Throwable cause=e.getCause();if(cause instanceof Exception exception)throw exception;throw e;}}
    /**
     * Depth-first in component order, descending into every nested container.
     */
    private static JButton findButton(Container root,String text){for(Component component:root.getComponents()){if(component instanceof JButton button&&text.equals(button.getText()))return button;if(component instanceof Container child){JButton found=findButton(child,text);if(found!=null)return found;}}return null;}
}
