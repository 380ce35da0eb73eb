package com.cynedex.radiotupi.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Serviço do player de rádio. Só o que um Service precisa: UpdateApiCompat registra receivers nele.
 */
public class RadioPlayerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
