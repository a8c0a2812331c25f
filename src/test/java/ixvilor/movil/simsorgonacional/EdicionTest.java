/*
 * Drives EditActivity over a seeded pending record, opened the way the records list opens it. It
 * checks that the screen shows the stored values. It then edits one plant's leaves and checks that
 * the plant, point and record figures are recomputed in the database and on screen. Finally it
 * checks what the send button uploads. A successful upload marks the record status "1" and returns
 * to the main screen with its confirmation texts; a server error keeps status "2" and returns with
 * the local-only message.
 */
package ixvilor.movil.simsorgonacional;

import static ixvilor.movil.simsorgonacional.CapturaTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ixvilor.movil.simsorgonacional.Activities.EditActivity;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Planta;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;

/** Editing a pending record in EditActivity. */
public class EdicionTest extends AppTest {

    @Test
    public void editarLasHojasDeUnaPlantaRecalculaYAlGuardarSeEnvia() {
        Realm realm = catalogos();
        final Muestreo m = sembrar(realm, 7, "2", 25); // plant 1 at 150: point 1 6.0, record 1.2
        // as RegistrosFragment's btnEdit opens it
        Ubicacion u = realm.where(Ubicacion.class).equalTo("id", m.getCampo_id()).findFirst();
        Intent intent = new Intent(context(), EditActivity.class).putExtra("id", m.getCampo_id()).putExtra("campo", u.getCampo())
                .putExtra("lat", String.valueOf(u.getLatitud())).putExtra("lon", String.valueOf(u.getLongitud()))
                .putExtra("muestreo_id", m.getId());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        pasar();
        assertEquals("El Mezquite", texto(edit, R.id.tvCampo));
        assertEquals("1.20", texto(edit, R.id.tvPorInfes));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spActividad)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spFeno)).getSelectedItemPosition());
        ListView lista = edit.findViewById(R.id.lvMuestreo);
        // There are 25 rows, one per plant: the record was seeded with 25 plants, five for each of
        // five points.
        assertEquals(25, lista.getAdapter().getCount());

        // Position 6 with five plants per point is point index 6 / 5 = 1 and plant index 6 % 5 =
        // 1, shown one-based as point 2, plant 2.
        lista.performItemClick(null, 6, 6); // point 2 / plant 2
        pasar();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Punto 2 / Planta 2", ((TextView) d.findViewById(R.id.tvTitlePosicion)).getText().toString());
        hojas(d, 1, 2, 0, 3, 0); // 3 + 13 + 0 + 35 + 0
        assertEquals("51", ((TextView) d.findViewById(R.id.tvEstTotal)).getText().toString());
        d.findViewById(R.id.btnEditarPlanta).performClick();
        idle();
        // The same indexes as the tapped row reach the edited plant inside the record's points.
        Planta planta = m.getPuntos().get(1).getPlantas().get(1);
        assertEquals(51, (int) planta.getSum_estimado());
        // The fourth leaf, given 3 in the dialog, is stored under estimation id "4".
        assertEquals("4", planta.getHojas().get(3).getEstimacion_id());
        assertEquals(2.04, m.getPuntos().get(1).getProm_infesta(), 1e-9); // 51 / 25
        assertEquals(1.608, m.getPor_infesta(), 1e-9); // (6.0 + 2.04) / 5
        // 125 leaves is 25 plants of five leaves each; after the edit, two plants and four leaves
        // count as positive.
        assertEquals("125 2 4", m.getN_hojas() + " " + m.getN_plantas_pos() + " " + m.getN_hojas_pos());
        // The screen rounds 1.608 to two decimals.
        assertEquals("1.61", texto(edit, R.id.tvPorInfes));

        edit.findViewById(R.id.btnEditar).performClick();
        confirmar("¿Desea insertar el registro en linea?.");
        // The test waits for the status to turn "1" before reading what record 7 sent.
        esperar(() -> "1".equals(m.getStatus()));
        // The payload carries the recomputed average and the edited plant's new sum, not the
        // seeded values.
        assertEquals(1.608, enviado(7).get("por_infesta").getAsDouble(), 1e-9);
        assertEquals("3", enviado(7).get("fenologia_id").getAsString());
        assertEquals(51, enviado(7).getAsJsonArray("puntos").get(1).getAsJsonObject()
                .getAsJsonArray("plantas").get(1).getAsJsonObject().get("sum_estimado").getAsInt());
        vuelveAMain(edit, "1", "Editado local e insertado línea.", "Se insertó el registro.");
    }

    @Test
    public void unaRespuestaDeErrorDejaElRegistroEditadoLocal() throws Exception {
        final Muestreo m = sembrar(catalogos(), 8, "2", 25);
        // Here the extras are written out by hand, with location 101's name and coordinates as
        // text.
        Intent intent = new Intent(context(), EditActivity.class).putExtra("id", "101").putExtra("campo", "El Mezquite")
                .putExtra("lat", "25.86").putExtra("lon", "-97.5").putExtra("muestreo_id", m.getId());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        pasar();
        conServidorEnError(() -> {
            edit.findViewById(R.id.btnEditar).performClick();
            confirmar("¿Desea insertar el registro en linea?.");
            // A failed upload still goes back to the main screen, so the wait looks for the next
            // started activity.
            esperar(() -> shadowOf(edit).peekNextStartedActivity() != null);
        });
        // The record keeps status "2" after the failure.
        assertEquals("2", m.getStatus());
        vuelveAMain(edit, null, "Editado local.", "Error al enviar insertar en linea");
    }
}
