/*
 * Holds a license's expiry date as a Calendar that Jackson fills, skipping other JSON properties,
 * and formats it as day-month-year text.
 */
package com.nordeno.buildmanager.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The decrypted license, read by Jackson from its JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Licencia {

    private Calendar fechaDeVigencia;

    public Calendar getFechaDeVigencia() {
        return fechaDeVigencia;
    }

    public void setFechaDeVigencia(Calendar fechaDeVigencia) {
        this.fechaDeVigencia = fechaDeVigencia;
    }

    public String getFechaDeVigenciaFormateada() {
        // A new formatter on each call means no SimpleDateFormat is shared between threads; a null
        // date throws NullPointerException.
        return new SimpleDateFormat("dd-MM-yyyy").format(fechaDeVigencia.getTime());
    }
}
