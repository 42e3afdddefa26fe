/*
 * Thread that runs UDPEchange.ecouteUDP for the application; unlike RunnerEcouteTCP, the caller
 * must start it.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;

public class RunnerEcouteUDP extends  Thread
{
    ChatApp app;
    public RunnerEcouteUDP(ChatApp app)
    {
        this.app= app;
    }

    public void run()
    {
        UDPEchange.ecouteUDP(app);
    }
}
