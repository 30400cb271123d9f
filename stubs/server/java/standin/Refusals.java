package standin;

import java.util.Base64;

import org.json.JSONObject;

/**
 * Stands in for the two servers that grant access and so must refuse here: the MAC activation
 * server (api.example/api/movil/activar.php, a licence server: "estado" "sin_registrar") and
 * the free-demo server (service.example/api/autodemo.php, a trial server: "success" false). Each
 * reads the MAC from the request and names it in its message.
 */
final class Refusals {
    private Refusals() {}

    static final String WHATSAPP = "+593 99 123 4567";

    /** POST {"data": base64({"mac_address": MAC})}. */
    static void activation(Req r) throws Exception {
        if (!r.method.equals("POST")) {
            r.json(405, new JSONObject().put("estado", "error").put("mensaje", "Solo POST"));
            return;
        }
        String mac;
        try {
            JSONObject wrap = new JSONObject(new String(r.body(), "UTF-8"));
            JSONObject in = new JSONObject(new String(Base64.getDecoder().decode(wrap.getString("data")), "UTF-8"));
            mac = in.getString("mac_address");
        } catch (Exception bad) {
            r.json(400, new JSONObject().put("estado", "error").put("mensaje", "Solicitud no válida"));
            return;
        }
        r.json(200, new JSONObject().put("estado", "sin_registrar").put("mac", mac)
                .put("mensaje", "La MAC " + mac + " no está registrada. Contacta a tu proveedor para activarla.")
                .put("whatsapp", WHATSAPP));
    }

    /** GET ?action=activate|verify&mac=MAC. */
    static void demo(Req r) throws Exception {
        if (!r.path.equals("/api/autodemo.php")) {
            r.text(404, "No encontrado");
            return;
        }
        String action = r.q("action"), mac = r.q("mac");
        if (mac.isEmpty() || !(action.equals("activate") || action.equals("verify"))) {
            r.json(400, new JSONObject().put("success", false).put("message", "Solicitud no válida"));
            return;
        }
        JSONObject out = new JSONObject().put("success", false).put("contact_whatsapp", WHATSAPP);
        if (action.equals("activate")) {
            out.put("message", "El demo gratuito no está disponible para este equipo (" + mac + "). Escríbenos por WhatsApp.");
        } else {
            out.put("has_demo", false).put("valid", false).put("message", "Este equipo (" + mac + ") no tiene un demo activo.");
        }
        r.json(200, out);
    }
}
