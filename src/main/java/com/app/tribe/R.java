package com.app.tribe;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int quiz_purple = 2131099735;
    public static int tribe_black = 2131099750;
    public static int tribe_border_faint = 2131099751;
    public static int tribe_gold = 2131099752;
    public static int tribe_gold_button = 2131099753;
    public static int tribe_gold_track = 2131099754;
    public static int tribe_white = 2131099755;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_cta_pill = 2131230806;
    public static int btn_explore_pill = 2131230807;
    public static int btn_primary_pill = 2131230808;
    public static int btn_secondary_pill = 2131230813;
    public static int flash_pill = 2131230835;
    public static int header_scrim = 2131230838;
    public static int ic_launcher = 2131230845;
    public static int invite_box = 2131230846;
    public static int progress_fill = 2131230860;
    public static int progress_track = 2131230861;
    public static int video_bottom_scrim = 2131230865;
  }

  public static final class font {
    private font() {}

    public static int crimson_text_bold = 2131296256;
    public static int crimson_text_regular = 2131296257;
  }

  public static final class id {
    private id() {}

    public static int bar0 = 2131361876;
    public static int bar0Fill = 2131361877;
    public static int bar1 = 2131361878;
    public static int bar1Fill = 2131361879;
    public static int bar2 = 2131361880;
    public static int bar2Fill = 2131361881;
    public static int btnCta = 2131361893;
    public static int btnGetStarted = 2131361894;
    public static int btnLearnMoreIntro = 2131361895;
    public static int exploreText = 2131361950;
    public static int feeText = 2131361951;
    public static int finalContentArea = 2131361952;
    public static int flashMessage = 2131361957;
    public static int header = 2131361968;
    public static int introButtonGroup = 2131361984;
    public static int introContent = 2131361985;
    public static int introLogo = 2131361986;
    public static int introLogoBlock = 2131361987;
    public static int introLogoText = 2131361988;
    public static int introSubtext = 2131361989;
    public static int introText = 2131361990;
    public static int inviteInput = 2131361992;
    public static int inviteLabel = 2131361993;
    public static int inviteWrapper = 2131361994;
    public static int navNext = 2131362013;
    public static int navOverlay = 2131362014;
    public static int navPrev = 2131362015;
    public static int priceText = 2131362039;
    public static int quizWebView = 2131362042;
    public static int root = 2131362051;
    public static int signedInState = 2131362074;
    public static int signedInText = 2131362075;
    public static int slideContainer = 2131362078;
    public static int slideFinal = 2131362079;
    public static int slideIntro = 2131362080;
    public static int slideVideo = 2131362081;
    public static int storyRoot = 2131362101;
    public static int videoBg = 2131362138;
    public static int videoBgWrap = 2131362139;
    public static int videoConfetti = 2131362140;
    public static int videoConfettiWrap = 2131362141;
    public static int videoH2 = 2131362142;
    public static int videoP = 2131362143;
    public static int videoTextBlock = 2131362144;
    public static int videoTextGuide = 2131362145;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;
  }

  public static final class raw {
    private raw() {}

    public static int nice_confetti = 2131623936;
    public static int tribe_introduction = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tribe = 2131755275;
  }
}
