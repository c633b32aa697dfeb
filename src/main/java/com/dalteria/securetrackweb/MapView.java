package com.dalteria.securetrackweb;

import androidx.appcompat.app.AppCompatActivity;

public class MapView extends AppCompatActivity {
}
