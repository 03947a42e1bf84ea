/*
 * Drives the main window's device table and its menu. Discovered devices live in one static
 * observable list that capture code fills through getPacketsList. The table shows that list
 * through a FilteredList, whose predicate filterTable replaces by MAC prefix, and a SortedList
 * tied to the table's column sorting. The check menu item switches between vendor and other
 * devices, while the remaining items pass a fixed documentation address to Url.openUrl, open a
 * single reusable About window, or end the process.
 */
package lorveto.discovery.tool;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class IndexViewController implements Initializable
{
    /**
     * Static so capture threads can reach it through getPacketsList without a controller
     * reference; the table observes it, so it is changed only on the JavaFX thread.
     */
    private static ObservableList<Packet> packetsList = FXCollections.observableArrayList();
    /**
     * Built in configureTableView; filterTable dereferences it, so that method must run first.
     */
    private static FilteredList<Packet> filteredPacketsList;

    @FXML
    private TableView<Packet> tablePackets;
    @FXML
    private TableColumn<Packet, String> systemNameCol;
    @FXML
    private TableColumn<Packet, String> modelCol;
    @FXML
    private TableColumn<Packet, String> softwareVersionCol;
    @FXML
    private TableColumn<Packet, String> ipCol;
    @FXML
    private TableColumn<Packet, String> macCol;

    @FXML
    private CheckMenuItem checkMenuItem;
    @FXML
    private MenuItem documentationMenuItem;
    @FXML
    private MenuItem aboutMenuItem;
    @FXML
    private MenuItem exitMenuItem;

    /**
     * Non-null only while the About window is open; its close handler resets it, so the next click
     * loads a fresh window.
     */
    Stage aboutStage;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // FXML calls initialize after injecting the @FXML fields, so both setups can use them
        // directly.
        this.configureTableView();
        this.configureMenuItems(resources);
    }

    public void configureTableView()
    {
        this.systemNameCol.setCellValueFactory(new PropertyValueFactory<>("systemName"));
        this.modelCol.setCellValueFactory(new PropertyValueFactory<>("model"));
        this.softwareVersionCol.setCellValueFactory(new PropertyValueFactory<>("softwareVersion"));
        this.ipCol.setCellValueFactory(new PropertyValueFactory<>("ip"));
        this.macCol.setCellValueFactory(new PropertyValueFactory<>("mac"));

        // Starts with an accept-all predicate that filterTable replaces a few lines below.
        this.filteredPacketsList = new FilteredList<>(this.packetsList, p -> true);

        SortedList<Packet> sortedPacketsList = new SortedList<>(this.filteredPacketsList);
        // Binding the comparator lets header clicks sort the view only, while packetsList keeps
        // its own order with the newest first.
        sortedPacketsList.comparatorProperty().bind(this.tablePackets.comparatorProperty());

        // Default view shows only devices whose MAC carries one of the vendor prefixes.
        this.filterTable(false);

        // The table gets the sorted wrapper, never packetsList itself, so filtering and sorting
        // leave the shared data untouched.
        this.tablePackets.setItems(sortedPacketsList);
    }

    public void configureMenuItems(ResourceBundle resources)
    {
        // Each toggle installs a new predicate, so every row is re-evaluated at once.
        this.checkMenuItem.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                filterTable(new_val);
            }
        });

        this.documentationMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                String url = "http://www.vendor-docs.example/";
                Url.openUrl(url);
            }
        });

        this.aboutMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                try {
                    // Only one About window exists at a time; a second click brings the open one
                    // forward instead of loading another.
                    if (aboutStage == null) {
                        // Loaded with the controller's resource bundle so about.fxml can resolve
                        // its keys; on an IOException the trace is printed and no window appears.
                        Parent root = FXMLLoader.load(getClass().getClassLoader().getResource("about.fxml"), resources);

                        aboutStage = new Stage();
                        aboutStage.setTitle("About");
                        aboutStage.setScene(new Scene(root, 345, 180));
                        aboutStage.show();

                        aboutStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                aboutStage = null;
                            }
                        });
                    } else {
                        aboutStage.toFront();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        this.exitMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Platform.exit ends the JavaFX toolkit; System.exit also ends the capture
                // threads, which otherwise stay blocked in their pcap loops.
                Platform.exit();
                System.exit(0);
            }
        });
    }

    /**
     * With showNonLorvetoEquipment false, only rows whose MAC starts with either prefix are kept;
     * with true, only the others are kept, so the two settings never show the same row. The match
     * is case-sensitive against uppercase prefixes, which suits the %02X formatting in
     * parseChassisID. For example, "00:04:56:11:22:33" appears only when the flag is false.
     */
    public void filterTable(boolean showNonLorvetoEquipment)
    {
        this.filteredPacketsList.setPredicate(packet ->
        {
            boolean lorvetoDevice =
                    packet.getMac().startsWith(LLDPController.lorvetoMacPrefix_1) ||
                    packet.getMac().startsWith(LLDPController.lorvetoMacPrefix_2);

            if (showNonLorvetoEquipment) {
                return !lorvetoDevice;
            }
            return lorvetoDevice;
        });
    }

    /**
     * Returns the live list, not a copy; additions reach the table through the filter and sort
     * wrappers.
     */
    public static ObservableList<Packet> getPacketsList() {
        return packetsList;
    }
}
