package com.obvarix.iaoupasia;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin maison : télécharge les images vers le stockage privé de
        // l'application. Voir TelechargeurPlugin.
        registerPlugin(TelechargeurPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
