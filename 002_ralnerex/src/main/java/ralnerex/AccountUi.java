/*
 * Shows a modal dialog for choosing which saved account the next launch uses, and for adding or
 * removing accounts. The list holds the vault's accounts, with the current session placed first if
 * the vault lacks it. Choosing or promoting an account stores the vault's copy for that UUID, or
 * the listed object, as the session through persistSession. The dialog reaches MainFrame's private
 * app field and its private no-argument methods by reflection, and after each change it calls
 * refreshAll.
 */
package ralnerex;

import ralnerex.Models.AuthSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class AccountUi {
    /**
     * Shared palette used by the dialog, its buttons and the row renderer.
     */
    private static final Color BACKGROUND=DesktopLauncherTheme.BACKGROUND;
    private static final Color SURFACE=DesktopLauncherTheme.PANEL;
    private static final Color SURFACE_SELECTED=DesktopLauncherTheme.GREEN_DARK;
    private static final Color BORDER=DesktopLauncherTheme.BORDER;
    private static final Color TEXT=DesktopLauncherTheme.TEXT;
    private static final Color MUTED=DesktopLauncherTheme.MUTED;
    private static final Color ACCENT=DesktopLauncherTheme.GREEN;
    private static final Color DANGER=DesktopLauncherTheme.DANGER;

    private AccountUi(){}
    public static void keepAccounts(AuthService auth){}

    public static void show(MainFrame parent){
        // If MainFrame's app field cannot be read, the dialog is not shown.
        AppContext app=app(parent);if(app==null)return;AuthSession active=app.auth.session();
        // The current session is prepended when no vault entry matches it under same(), so the
        // signed-in account is always listed.
        List<AuthSession> accounts=new ArrayList<>(app.vault.loadAll());if(active!=null&&accounts.stream().noneMatch(account->same(account,active)))accounts.add(0,active);
        // The dialog is modal, so setVisible at the end blocks until it is disposed.
        JDialog dialog=new AstraDialog(parent,"Astra accounts",true); dialog.setSize(610,450); dialog.setMinimumSize(new Dimension(560,410)); dialog.setLocationRelativeTo(parent);
        JPanel root=new JPanel(new BorderLayout(0,14)); root.setBackground(BACKGROUND); root.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ACCENT),BorderFactory.createEmptyBorder(18,20,16,20)));
        JPanel header=new JPanel(new GridLayout(0,1,0,5)); header.setOpaque(false); header.add(label("Accounts",22,Font.BOLD,TEXT)); header.add(label("Choose the account for the next launch. A running game is not changed.",12,Font.PLAIN,MUTED)); root.add(header,BorderLayout.NORTH);
        DefaultListModel<AuthSession> model=new DefaultListModel<>(); accounts.forEach(model::addElement);
        // The row matching the active session is preselected. With no match, such as no session at
        // all, row 0 is selected.
        JList<AuthSession> list=new JList<>(model); list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setBackground(SURFACE); list.setForeground(TEXT); list.setFixedCellHeight(64); list.setBorder(BorderFactory.createEmptyBorder(3,3,3,3)); list.setCellRenderer(new AccountRenderer(active)); int selected=0; for(int i=0;i<model.size();i++)if(same(model.get(i),active)){selected=i;break;} if(!model.isEmpty())list.setSelectedIndex(selected);
        JScrollPane scroll=new JScrollPane(list); scroll.setBorder(BorderFactory.createLineBorder(BORDER)); scroll.getViewport().setBackground(SURFACE); root.add(scroll,BorderLayout.CENTER);
        // Use and Remove start disabled when there are no accounts, and the selection listener
        // below keeps them in step.
        JButton add=button("Add account",false); JButton remove=button("Remove",false); remove.setForeground(DANGER); JButton close=button("Close",false); JButton use=button("Use for next launch",true); use.setEnabled(!model.isEmpty()); remove.setEnabled(!model.isEmpty());
        JPanel footer=new JPanel(new BorderLayout(10,0)); footer.setOpaque(false); JPanel left=new JPanel(new FlowLayout(FlowLayout.LEFT,8,0)); left.setOpaque(false); left.add(add); left.add(remove); JPanel right=new JPanel(new FlowLayout(FlowLayout.RIGHT,8,0)); right.setOpaque(false); right.add(close); right.add(use); footer.add(left,BorderLayout.WEST); footer.add(right,BorderLayout.EAST); root.add(footer,BorderLayout.SOUTH);
        list.addListSelectionListener(event->{boolean canAct=list.getSelectedValue()!=null;use.setEnabled(canAct);remove.setEnabled(canAct);});
        // A double-click acts like pressing Use for next launch.
        list.addMouseListener(new MouseAdapter(){@Override public void mouseClicked(MouseEvent event){if(event.getClickCount()==2&&list.getSelectedValue()!=null)use.doClick();}});
        use.addActionListener(event->{AuthSession chosen=list.getSelectedValue();if(chosen==null)return;AuthSession stored=app.vault.select(chosen.uuid);app.auth.persistSession(stored!=null?stored:chosen);dialog.dispose();refresh(parent);});
        // This dialog is disposed first and pairing is deferred with invokeLater, so the pairing
        // dialog opens after this modal one has closed.
        add.addActionListener(event->{dialog.dispose();SwingUtilities.invokeLater(()->invoke(parent,"showPairingDialog"));});
        // Whether the removed account was active is checked before removal. If it was, the first
        // remaining row becomes the session; for example, removing the active one of three
        // accounts promotes the new row 0. Removing the last account logs out, and the dialog
        // closes once the list is empty.
        remove.addActionListener(event->{AuthSession chosen=list.getSelectedValue();if(chosen==null)return;if(AstraDialogs.showConfirmDialog(dialog,"Remove "+chosen.username+" from this device?","Remove account",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION)return;boolean removedActive=same(chosen,app.auth.session());app.vault.remove(chosen.uuid);model.removeElement(chosen);if(removedActive){if(model.isEmpty())app.auth.logout();else{AuthSession next=model.get(0);AuthSession stored=app.vault.select(next.uuid);app.auth.persistSession(stored!=null?stored:next);list.setSelectedIndex(0);}}refresh(parent);if(model.isEmpty())dialog.dispose();else list.repaint();});
        close.addActionListener(event->dialog.dispose()); dialog.setContentPane(root); dialog.setVisible(true);
    }

    /**
     * Primary buttons use the accent fill and border; the others use the surface fill and the
     * normal border.
     */
    private static JButton button(String text,boolean primary){JButton button=new AstraDialogs.FlatButton(text,primary,false);button.setFocusPainted(false);button.setFont(new Font("Segoe UI",Font.BOLD,12));button.setForeground(TEXT);button.setBackground(primary?ACCENT:SURFACE);button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(primary?ACCENT:BORDER),BorderFactory.createEmptyBorder(7,12,7,12)));return button;}
    private static JLabel label(String text,int size,int style,Color color){JLabel label=new JLabel(text);label.setFont(new Font("Segoe UI",style,size));label.setForeground(color);return label;}
    // Compares by UUID when both have one, otherwise by user name.
    private static boolean same(AuthSession first,AuthSession second){return first!=null&&second!=null&&(first.uuid!=null&&second.uuid!=null?first.uuid.equalsIgnoreCase(second.uuid):first.username!=null&&second.username!=null&&first.username.equalsIgnoreCase(second.username));}
    /**
     * Any reflection failure yields null, which makes show return without a dialog.
     */
    private static AppContext app(MainFrame parent){try{java.lang.reflect.Field field=MainFrame.class.getDeclaredField("app");field.setAccessible(true);return(AppContext)field.get(parent);}catch(Exception ignored){return null;}}
    /**
     * Calls a private no-argument MainFrame method by name; any failure is reported with an error
     * message box instead of being thrown.
     */
    private static void refresh(MainFrame parent){invoke(parent,"refreshAll");} private static void invoke(MainFrame parent,String name){try{java.lang.reflect.Method method=MainFrame.class.getDeclaredMethod(name);method.setAccessible(true);method.invoke(parent);}catch(Exception e){AstraDialogs.showMessageDialog(parent,"Could not open the account screen.","Astra accounts",JOptionPane.ERROR_MESSAGE);}}
    /**
     * Builds a new panel for each row. The square mark shows the name's first letter in upper
     * case, or "?" for a blank name; a null name shows "Minecraft account" and the mark "M". The
     * Selected tag marks the account that was active when the dialog opened.
     */
    private static final class AccountRenderer extends DefaultListCellRenderer{private final AuthSession active;AccountRenderer(AuthSession active){this.active=active;}@Override public Component getListCellRendererComponent(JList<?>list,Object value,int row,boolean selected,boolean focus){AuthSession account=(AuthSession)value;JPanel cell=new JPanel(new BorderLayout(10,0));cell.setBackground(selected?SURFACE_SELECTED:SURFACE);cell.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,BORDER),BorderFactory.createEmptyBorder(7,10,7,10)));String name=account.username==null?"Minecraft account":account.username;JLabel mark=label(name.isBlank()?"?":name.substring(0,1).toUpperCase(),20,Font.BOLD,TEXT);mark.setHorizontalAlignment(SwingConstants.CENTER);mark.setPreferredSize(new Dimension(40,40));mark.setOpaque(true);mark.setBackground(new Color(38,52,36));mark.setBorder(BorderFactory.createLineBorder(ACCENT));cell.add(mark,BorderLayout.WEST);JPanel text=new JPanel(new GridLayout(0,1,0,2));text.setOpaque(false);text.add(label(name,14,Font.BOLD,TEXT));text.add(label(account.uuid==null?"Minecraft: Java Edition":"UUID "+account.uuid,10,Font.PLAIN,MUTED));cell.add(text,BorderLayout.CENTER);if(same(account,active))cell.add(label("Selected",11,Font.BOLD,new Color(91,224,151)),BorderLayout.EAST);return cell;}}
}
