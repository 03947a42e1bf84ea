/*
 * Starts the JavaFX application. start builds the main window from index.fxml, shows it and then
 * starts the captures, and stop forces the JVM to exit.
 */
package lorveto.discovery.tool;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application
{
    /*
    * Loads the main window and starts the LLDP and MNDP packet captures.
    * */
    @Override
    public void start(Stage primaryStage) throws Exception
    {
        Parent root = FXMLLoader.load(getClass().getClassLoader().getResource("index.fxml"));
        primaryStage.setTitle("Lorveto Discovery Tool");
        primaryStage.setScene(new Scene(root, 900, 650));

        // Closing the main window ends the toolkit, which leads to stop below.
        primaryStage.setOnCloseRequest(event -> Platform.exit());
        primaryStage.show();

        LLDPController lldpController = new LLDPController();
        lldpController.startLLDPPacketsCapture();

        MNDPController mndpController = new MNDPController();
        mndpController.startMNDPPacketsCapture();
    }

    @Override
    public void stop() throws Exception
    {
        super.stop();
        Platform.exit();
        // System.exit is needed because capture threads blocked in pcap loops would otherwise keep
        // the JVM running.
        System.exit(0);
    }

    public static void main(String[] args)
    {
        launch(args);
    }
}
