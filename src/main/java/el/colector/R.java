package el.colector;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colector_azul_primario_50_xml = 0x7f050033;

    public static int colector_azul_primario_80_xml = 0x7f050034;

    public static int colector_azul_primario_xml = 0x7f050035;

    public static int colector_blanco_xml = 0x7f050036;

    public static int colector_negro_xml = 0x7f050037;

    public static int colector_rojo_primario_50_xml = 0x7f050038;

    public static int colector_rojo_primario_80_xml = 0x7f050039;

    public static int colector_rojo_primario_xml = 0x7f05003a;
  }

  public static final class drawable {
    private drawable() {}

    public static int bus_android = 0x7f070086;

    public static int ic_bus_marker = 0x7f0700bf;

    public static int ic_launcher_background = 0x7f0700c9;

    public static int ic_launcher_foreground = 0x7f0700ca;

    public static int ic_location_on = 0x7f0700cb;

    public static int ic_profile_placeholder = 0x7f0700d4;

    public static int ic_stat_notification = 0x7f0700d6;

    public static int icon_accidente = 0x7f0700d7;

    public static int icon_alerta = 0x7f0700d8;

    public static int icon_cerrado = 0x7f0700d9;

    public static int icon_lluvia = 0x7f0700da;

    public static int icon_marker_default = 0x7f0700db;

    public static int icon_protesta = 0x7f0700dc;

    public static int icon_reparacion = 0x7f0700dd;

    public static int icon_trafico = 0x7f0700de;

    public static int logo_colector = 0x7f0700df;

    public static int outline_mini_bus_24 = 0x7f07012a;
  }

  public static final class font {
    private font() {}

    public static int nunito_black = 0x7f080000;

    public static int nunito_bold = 0x7f080001;

    public static int nunito_regular = 0x7f080002;
  }

  public static final class id {
    private id() {}

    public static int map = 0x7f09016b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_maps = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int gcm_defaultSenderId = 0x7f110055;

    public static int google_api_key = 0x7f110059;

    public static int google_app_id = 0x7f11005a;

    public static int google_crash_reporting_api_key = 0x7f11005b;

    public static int google_storage_bucket = 0x7f11005c;

    public static int maps_api_key = 0x7f1100ab;

    public static int project_id = 0x7f110111;
  }

  public static final class style {
    private style() {}

    public static int Theme_Colector = 0x7f12026b;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;
  }
}
