package com.TalraDor.securebrowserlibv2;

//***************************************************************************
//  interface ConnectivityChangeInterface
//
//  Description:
//      Callback interface for being notified when internet connectivity
//      is restored.
//
//  Public Methods Used In This Class
//
//      OnInternetConnectivityRestored
//
//***************************************************************************

public interface ConnectivityChangeInterface {

    //**********************************************************************
    //  Method:         OnInternetConnectivityRestored
    //
    //  Description:
    //      This routine is a callback to indicate the network connectivity
    //      has been restored.
    //
    //  Parameters:
    //      None.
    //
    //  Returns:
    //      void (does not return a value)
    //
    //**********************************************************************

    void OnInternetConnectivityRestored();//method

}//interface
