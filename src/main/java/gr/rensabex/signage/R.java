package gr.rensabex.signage;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f040003;
    public static int banner = 0x7f040000;
    public static int btn    = 0x7f040001;
    public static int field  = 0x7f040002;

    private drawable() {}
  }
  public static final class layout {
    public static int activity_main = 0x7f070000;

    private layout() {}
  }
  public static final class id {
    public static int web      = 0x7f05004e;
    public static int panel    = 0x7f05003b;
    public static int buttons  = 0x7f050028;
    public static int play     = 0x7f05003c;
    public static int orient   = 0x7f050039;
    public static int find     = 0x7f05002b;
    public static int name     = 0x7f050034;
    public static int host     = 0x7f05002d;
    public static int save     = 0x7f05003f;
    public static int status   = 0x7f050040;
    public static int overlay  = 0x7f05003a;
    public static int version  = 0x7f05004d;

    private id() {}
  }
  public static final class string {
    public static int app_name = 0x7f080000;

    private string() {}
  }
  public static final class xml {
    public static int network_security_config = 0x7f0b0000;

    private xml() {}
  }
  public static final class style {
    public static int Theme_Signage = 0x7f090008;
    public static int Btn           = 0x7f090000;
    public static int Field         = 0x7f090001;
    public static int Label         = 0x7f090002;

    private style() {}
  }
}
