package oracle.i18n.text;

// SKELETON
public class OraCollator {
}
