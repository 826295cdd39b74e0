package app.dranera.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_dranera = 2130968582;
  }

  public static final class style {
    private style() {}

    public static int Theme_DraneRa = 2131361802;

    public static int Theme_DraneRa_Invisible = 2131361803;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;
  }
}
