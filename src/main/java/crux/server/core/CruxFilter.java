/*
 * Finds banned words in free text by building several normalized readings of it and matching each
 * listed word only against the readings suited to its script. The word and allow lists start as a
 * built-in set and are swapped whole for a cached JSON file at construction, or for a newer list
 * that refresh fetches from the API. find reads the current lists once, builds the views with that
 * snapshot's allow phrases, then tries each word in list order through hit. The lookup tables and
 * the view-building code are static and stateless; the only shared mutable state is the volatile
 * lists reference and the fetch timestamp.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class CruxFilter {
  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

  /**
   * w is the text to look for, category is what find returns on a match, and wordOnly makes a
   * Latin word match only whole tokens instead of any substring of the Latin view.
   */
  record Word(String w, String category, boolean wordOnly) {}

  /**
   * allow holds phrases that are cut out of the text before matching, and version is sent back on
   * refresh so the server can answer that nothing changed.
   */
  record Lists(List<Word> words, List<String> allow, String version) {}

  // 네트워크 목록이 아직 없거나 차단됐을 때도 알아볼 최소 세트 (빌트인)
  private static final Lists BUILTIN = new Lists(
    List.of(
      new Word("씨발", "abuse", false), new Word("시발", "abuse", false), new Word("병신", "abuse", false),
      new Word("좆", "abuse", false), new Word("ㅅㅂ", "abuse", false), new Word("ㅂㅅ", "abuse", false),
      new Word("개새끼", "abuse", false), new Word("니애미", "abuse", false), new Word("섹스", "sexual", false),
      new Word("fuck", "abuse", false), new Word("nigger", "hate", false), new Word("cunt", "abuse", false)
    ),
    List.of("시발점", "시발역", "essex", "sussex"),
    "builtin");

  private final Path cacheFile;
  /**
   * Replaced only as a whole object and never mutated, so a reader that copies the reference sees
   * one consistent words/allow/version set.
   */
  private volatile Lists lists = BUILTIN;
  private volatile long fetchedAt;

  /**
   * A missing, unreadable or unparsable cache, or one whose word list is empty, leaves the
   * built-in lists in place; every exception is swallowed.
   */
  CruxFilter(Path dataDir) {
    this.cacheFile = dataDir.resolve("filter-cache.json");
    try {
      if (Files.exists(cacheFile)) {
        Lists loaded = parse(JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8)));
        if (loaded != null) lists = loaded;
      }
    } catch (Exception e) {}
  }

  // 6시간마다, ?v 로 현재 버전을 보내 바뀌었을 때만 새 목록을 받는다
  void refresh(String api) {
    long now = System.currentTimeMillis();
    if (now - fetchedAt < 21_600_000L) return;
    // The timestamp is stamped before the request, so calls made while the request runs see a
    // fresh time and return at the check above.
    fetchedAt = now;
    try {
      String v = lists.version();
      // The built-in set has no server version, so it asks without ?v and always gets a full list.
      HttpRequest req = HttpRequest.newBuilder(URI.create(api + "/v1/filter" + ("builtin".equals(v) ? "" : "?v=" + v)))
        .timeout(Duration.ofSeconds(15))
        .header("user-agent", "CruxServer/" + Link.version())
        .GET().build();
      var res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
      JsonElement j = JsonParser.parseString(res.body());
      // A JSON object with "same" set means the server's list matches the sent version, so the
      // current lists are kept and the cache is not rewritten.
      if (j.isJsonObject() && Store.bool(j.getAsJsonObject(), "same", false)) return;
      Lists next = parse(j);
      if (next == null) return;
      lists = next;
      // The raw body is cached only after it parsed into a non-empty list, so the constructor
      // later reads back exactly what is in use.
      Files.createDirectories(cacheFile.getParent());
      Files.writeString(cacheFile, res.body(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // With a six-hour window of 21,600,000 ms, setting fetchedAt to now minus 6 h plus 30 min
      // makes the check at the top pass again 30 minutes after the failure.
      fetchedAt = now - 21_600_000L + 1_800_000L; // 실패 30분 후 재시도
    }
  }

  /**
   * Each "words" entry is an array: element 0 is the word, element 1 the category (default
   * "abuse"), and a third element equal to "w" sets wordOnly. Non-array or empty entries and empty
   * words are skipped.
   */
  static Lists parse(JsonElement j) {
    if (j == null || !j.isJsonObject()) return null;
    JsonObject o = j.getAsJsonObject();
    if (!o.has("words") || !o.get("words").isJsonArray()) return null;
    List<Word> words = new ArrayList<>();
    for (JsonElement e : o.getAsJsonArray("words")) {
      if (!e.isJsonArray() || e.getAsJsonArray().isEmpty()) continue;
      JsonArray a = e.getAsJsonArray();
      String w = a.get(0).getAsString();
      if (w.isEmpty()) continue;
      words.add(new Word(w, a.size() > 1 ? a.get(1).getAsString() : "abuse", a.size() > 2 && "w".equals(a.get(2).getAsString())));
    }
    List<String> allow = new ArrayList<>();
    for (JsonElement e : Store.arr(o, "allow")) if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) allow.add(e.getAsString());
    // Longest first, so a long allow phrase is removed before a shorter one inside it could break
    // it apart; for example "abcd" is cut before "bc".
    allow.sort((x, y) -> y.length() - x.length());
    // 빈 단어표는 무시하고 기존 목록을 유지한다
    return words.isEmpty() ? null : new Lists(words, allow, Store.str(o, "version", ""));
  }

  // 금칙 단어가 있으면 그 category, 없으면 null ("fake" 는 건너뛴다)
  public String find(String text) {
    if (text == null || text.isBlank()) return null;
    // One read of the volatile field keeps the allow list used by views and the word list used
    // below from the same snapshot even if refresh swaps lists meanwhile.
    Lists l = lists;
    Views v = views(text, l.allow());
    for (Word w : l.words()) {
      if ("fake".equals(w.category())) continue;
      if (hit(v, w.w(), w.wordOnly())) return w.category();
    }
    return null;
  }

  // 리트 표기 → 라틴 문자
  private static final Map<Character, Character> LEET = Map.ofEntries(
    Map.entry('\u0030','o'), Map.entry('\u0031','i'), Map.entry('\u0033','e'), Map.entry('\u0034','a'),
    Map.entry('\u0035','s'), Map.entry('\u0037','t'), Map.entry('\u0038','b'), Map.entry('\u0039','g'),
    Map.entry('\u0040','a'), Map.entry('\u0024','s'), Map.entry('\u0021','i'), Map.entry('\u007C','l'),
    Map.entry('\u20AC','e'), Map.entry('\u00A5','y'));
  // 키릴·그리스 등 라틴과 닮은 글자 → 라틴 문자
  private static final Map<Character, String> LOOK = new HashMap<>();
  static {
    String[] pairs = {
      "\u0444","f", "\u0430","a", "\u0432","b", "\u0435","e", "\u0451","e", "\u043A","k", "\u043C","m",
      "\u043D","h", "\u043E","o", "\u0440","p", "\u0441","c", "\u0442","t", "\u0443","y", "\u0445","x",
      "\u0456","i", "\u0458","j", "\u0455","s", "\u0501","d", "\u0261","g", "\u00DF","ss",
      "\u03B1","a", "\u03B2","b", "\u03B5","e", "\u03B7","n", "\u03B9","i", "\u03BA","k", "\u03BD","v",
      "\u03BF","o", "\u03C1","p", "\u03C4","t", "\u03C5","u", "\u03C7","x", "\u03C9","w",
    };
    for (int i = 0; i < pairs.length; i += 2) LOOK.put(pairs[i].charAt(0), pairs[i + 1]);
  }

  // 보이지 않는 문자(제로폭·소프트 하이픈 등)
  private static final Pattern ZERO_WIDTH = Pattern.compile("[\\u200B-\\u200F\\u2060-\\u2064\\uFEFF\\u00AD\\u034F\\u180E]");
  private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");
  // Token separators that keep the leet symbols ($ @ ! | € ¥) inside a token.
  private static final Pattern NON_LEET_WORD = Pattern.compile("[^\\p{L}\\p{N}$@!|\u20AC\u00A5]+");

  private static final String CHO = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314A\u314B\u314C\u314D\u314E";
  private static final String JUNG = "\u314F\u3150\u3151\u3152\u3153\u3154\u3155\u3156\u3157\u3158\u3159\u315A\u315B\u315C\u315D\u315E\u315F\u3160\u3161\u3162\u3163";
  private static final String[] JONG = {"", "\u3131", "\u3132", "\u3133", "\u3134", "\u3135", "\u3136", "\u3137", "\u3139", "\u313A", "\u313B", "\u313C", "\u313D", "\u313E", "\u313F", "\u3140", "\u3141", "\u3142", "\u3144", "\u3145", "\u3146", "\u3147", "\u3148", "\u314A", "\u314B", "\u314C", "\u314D", "\u314E"};

  /**
   * NFKC turns Hangul compatibility jamo into conjoining jamo; this maps the conjoining initials,
   * vowels and finals back to the compatibility letters used in the tables. A conjoining final
   * maps to JONG[index + 1], because JONG[0] is the empty no-final slot.
   */
  private static String toCompat(String s) {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 0x1100 && c <= 0x1112) b.append(CHO.charAt(c - 0x1100));
      else if (c >= 0x1161 && c <= 0x1175) b.append(JUNG.charAt(c - 0x1161));
      else if (c >= 0x11A8 && c <= 0x11C2) b.append(JONG[c - 0x11A8 + 1]);
      else b.append(c);
    }
    return b.toString();
  }

  private static boolean isSyl(char c) { return c >= 0xAC00 && c <= 0xD7A3; }
  private static boolean isJamo(char c) { return (c >= 0x3131 && c <= 0x3163) || (c >= 0x1100 && c <= 0x11FF); }
  private static boolean isKo(char c) { return isSyl(c) || isJamo(c); }
  private static boolean isLatin(char c) { return c >= 'a' && c <= 'z'; }
  private static boolean isVowel(char c) { return JUNG.indexOf(c) >= 0; }

  // 겹받침·겹모음 분해 + ㅔ/ㅖ → ㅐ/ㅒ 접기
  private static final Map<Character, String> SPLIT = new HashMap<>();
  static {
    String[] sp = {"\u3133","\u3131\u3145", "\u3135","\u3134\u3148", "\u3136","\u3134\u314e", "\u313a","\u3139\u3131",
      "\u313b","\u3139\u3141", "\u313c","\u3139\u3142", "\u313d","\u3139\u3145", "\u313e","\u3139\u314c",
      "\u313f","\u3139\u314d", "\u3140","\u3139\u314e", "\u3144","\u3142\u3145", "\u3158","\u3157\u314f",
      "\u3159","\u3157\u3150", "\u315a","\u3157\u3163", "\u315d","\u315c\u3153", "\u315e","\u315c\u3154",
      "\u315f","\u315c\u3163", "\u3162","\u3161\u3163"};
    for (int i = 0; i < sp.length; i += 2) SPLIT.put(sp[i].charAt(0), sp[i + 1]);
  }
  /**
   * Splitting compound letters lets a word written with a composed double final or compound vowel
   * match text that spells the parts separately, and the other way round.
   */
  private static String fuzz(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      String sp = SPLIT.get(c);
      for (char j : (sp != null ? sp : String.valueOf(c)).toCharArray())
        b.append(j == 0x3154 ? 0x3150 : j == 0x3156 ? 0x3152 : j);
    }
    return b.toString();
  }

  // 음절별 자모 유닛열 — 본문(jamo)·쿼티 입력(typed) 공용. 낱자모는 그대로 한 유닛, 그 밖의 글자는 버린다.
  private static List<String> jamoUnits(String text) {
    List<String> out = new ArrayList<>();
    for (int k = 0; k < text.length(); k++) {
      char c = text.charAt(k);
      // Standard Hangul decomposition: with i the offset from U+AC00, the initial is i / 588 (21
      // vowels × 28 finals), the vowel (i % 588) / 28 and the final i % 28. U+AC00 itself gives i
      // = 0, so initial 0, vowel 0 and the empty final.
      if (isSyl(c)) {
        int i = c - 0xAC00;
        out.add(fuzz("" + CHO.charAt(i / 588) + JUNG.charAt((i % 588) / 28) + JONG[i % 28]));
      }
      else if (isJamo(c)) out.add(fuzz(String.valueOf(c)));
    }
    return out;
  }

  // 두벌식 쿼티 키맵 (영문 키 순서 → 자모)
  private static final Map<Character, Character> KEYMAP = new HashMap<>();
  static {
    // The 26 lowercase keys plus 7 shifted ones that have their own jamo; other capitals fall back
    // to their lowercase key in qwertyToHangul.
    String keys = "qwertyuiopasdfghjklzxcvbnmQWEROTP";
    String jamo = "\u3142\u3148\u3137\u3131\u3145\u315b\u3155\u3151\u3150\u3154\u3141\u3134\u3147\u3139\u314e\u3157\u3153\u314f\u3163\u314b\u314c\u314a\u314d\u3160\u315c\u3161\u3143\u3149\u3138\u3132\u3152\u3146\u3156";
    for (int i = 0; i < keys.length(); i++) KEYMAP.put(keys.charAt(i), jamo.charAt(i));
  }
  // 겹모음·겹받침 조합표
  private static final Map<String, Character> VOWEL_PAIR = new HashMap<>();
  private static final Map<String, Character> JONG_PAIR = new HashMap<>();
  static {
    String[] vp = {"\u3157\u314f","\u3158","\u3157\u3150","\u3159","\u3157\u3163","\u315a","\u315c\u3153","\u315d","\u315c\u3154","\u315e","\u315c\u3163","\u315f","\u3161\u3163","\u3162"};
    for (int i = 0; i < vp.length; i += 2) VOWEL_PAIR.put(vp[i], vp[i + 1].charAt(0));
    String[] jp = {"\u3131\u3145","\u3133","\u3134\u3148","\u3135","\u3134\u314e","\u3136","\u3139\u3131","\u313a","\u3139\u3141","\u313b","\u3139\u3142","\u313c","\u3139\u3145","\u313d","\u3139\u314c","\u313e","\u3139\u314d","\u313f","\u3139\u314e","\u3140","\u3142\u3145","\u3144"};
    for (int i = 0; i < jp.length; i += 2) JONG_PAIR.put(jp[i], jp[i + 1].charAt(0));
  }

  // 쿼티로 잘못 찍힌 한글을 조합한다 ("dkssud" → "안녕")
  static String qwertyToHangul(String s) {
    Character[] js = new Character[s.length()];
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      Character m = KEYMAP.get(c);
      if (m == null) m = KEYMAP.get(Character.toLowerCase(c));
      js[i] = m;
    }
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < js.length) {
      Character c = js[i];
      if (c == null) { out.append(' '); i++; continue; } // 키맵에 없는 글자는 공백
      // The jamo is emitted as is when it cannot start a syllable: it is a vowel, a consonant
      // missing from the initial list, the last key, or not followed by a vowel.
      if (isVowel(c) || "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e".indexOf(c) < 0 || i + 1 >= js.length || js[i + 1] == null || !isVowel(js[i + 1])) {
        out.append(c);
        i++;
        continue;
      }
      // 초성 + 모음 1~2개 + 종성(겹받침 포함) → 음절 1개
      char v = js[i + 1];
      int k = i + 2;
      if (k < js.length && js[k] != null && VOWEL_PAIR.containsKey("" + v + js[k])) {
        v = VOWEL_PAIR.get("" + v + js[k]);
        k++;
      }
      String t = "";
      // 종성은 다음 글자가 모음이 아닐 때만 (아니면 초성으로 이월 — dkssud=안녕)
      if (k < js.length && js[k] != null && !isVowel(js[k]) && jongIndex(String.valueOf(js[k])) > 0
          && !(k + 1 < js.length && js[k + 1] != null && isVowel(js[k + 1]))) {
        t = String.valueOf(js[k]);
        k++;
        // A second consonant joins into a double final only under the same rule, so in
        // consonant-vowel-consonant-consonant-vowel input the fourth key opens the next syllable.
        if (k < js.length && js[k] != null && JONG_PAIR.containsKey(t + js[k])
            && !(k + 1 < js.length && js[k + 1] != null && isVowel(js[k + 1]))) {
          t = String.valueOf(JONG_PAIR.get(t + js[k]));
          k++;
        }
      }
      // Same formula as decomposition in reverse: 0xAC00 + initial × 588 + vowel × 28 + final; an
      // empty final has jongIndex 0, and Math.max guards the -1 not-found case.
      int code = 0xAC00 + CHO.indexOf(c) * 21 * 28 + JUNG.indexOf(v) * 28 + Math.max(0, jongIndex(t));
      out.append((char) code);
      i = k;
    }
    return out.toString();
  }

  private static int jongIndex(String t) {
    // Linear scan; returns -1 for any string not in JONG, so consonants absent from that table can
    // never be taken as a final.
    for (int i = 0; i < JONG.length; i++) if (JONG[i].equals(t)) return i;
    return -1;
  }

  record Views(String raw, String joined, String lat, String latShort, List<String> tokens, String ko, String jamo, Set<Integer> bounds, String typed, Set<Integer> tBounds) {}

  /**
   * Collapses runs of the same character to one, so "aaabbc" becomes "abc", letting stretched
   * spellings match.
   */
  private static String squeeze(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) if (b.length() == 0 || b.charAt(b.length() - 1) != s.charAt(i)) b.append(s.charAt(i));
    return b.toString();
  }

  private static String removeAll(String s, List<String> allow) {
    for (String a : allow) s = s.replace(a, "");
    return s;
  }

  static Views views(String text, List<String> allow) {
    // NFKC folds full-width and compatibility forms first; zero-width characters are stripped
    // afterwards so they cannot split a word.
    String s = toCompat(Normalizer.normalize(text, Normalizer.Form.NFKC));
    s = ZERO_WIDTH.matcher(s).replaceAll("");
    // The keyboard-layout view below needs the case: shifted keys (Q W E R T O P) are jamo of
    // their own.
    String cased = s;
    s = s.toLowerCase(Locale.ROOT);
    StringBuilder acc = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // 라틴1·확장A 악센트 접기 — 그 범위 밖의 기호(€ ¥ 등)는 건드리지 않는다
      if (c >= 0xC0 && c <= 0x24f) acc.append(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036F]", ""));
      else acc.append(c);
    }
    String raw = acc.toString();

    StringBuilder jb = new StringBuilder();
    // joined keeps only letters and digits, so spaces and punctuation placed inside a word no
    // longer separate it.
    raw.codePoints().filter(Character::isLetterOrDigit).forEach(jb::appendCodePoint);
    String joined = removeAll(jb.toString(), allow);

    StringBuilder lb = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      char c0 = raw.charAt(i);
      // LOOK is checked before LEET and may yield two letters; after mapping only a–z is kept, so
      // "a.b-c" reads as "abc" and all non-Latin text drops out.
      String m = LOOK.containsKey(c0) ? LOOK.get(c0) : LEET.containsKey(c0) ? String.valueOf(LEET.get(c0)) : String.valueOf(c0);
      for (char c : m.toCharArray()) if (isLatin(c)) lb.append(c);
    }
    String lat = removeAll(lb.toString(), allow);

    // 단어 토큰 — 원형 뒤에 LOOK/LEET 로 치환한 형태를 덧붙인다
    List<String> tokens = new ArrayList<>();
    // Originals come first, followed by the mapped forms of the tokens split with the leet
    // symbols kept, so "$meg" maps to "smeg".
    for (String t : NON_WORD.split(raw)) if (!t.isEmpty()) tokens.add(t);
    // These mapped tokens are not passed through the allow list, unlike joined, lat and ko.
    for (String t : NON_LEET_WORD.split(raw)) {
      if (t.isEmpty()) continue;
      StringBuilder tb = new StringBuilder();
      for (char c : t.toCharArray()) tb.append(LOOK.containsKey(c) ? LOOK.get(c) : LEET.containsKey(c) ? String.valueOf(LEET.get(c)) : String.valueOf(c));
      tokens.add(tb.toString());
    }

    StringBuilder kb = new StringBuilder();
    // ko is taken from joined, so allow phrases are already removed from it.
    for (int i = 0; i < joined.length(); i++) if (isKo(joined.charAt(i))) kb.append(joined.charAt(i));
    String ko = kb.toString();
    List<String> units = jamoUnits(ko);
    Set<Integer> bounds = new HashSet<>();
    bounds.add(0);
    int p = 0;
    // bounds holds the running end offset of each syllable's unit in the jamo string; units of
    // length 3 and 2 give {0, 3, 5}.
    for (String u : units) bounds.add(p += u.length());
    StringBuilder eb = new StringBuilder();
    // The keyboard-layout reading takes the Latin letters before allow removal and lower-casing.
    for (int i = 0; i < cased.length(); i++) { char c = cased.charAt(i); if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) eb.append(c); }
    // Whitespace is removed before splitting, so the spaces qwertyToHangul writes for keys missing
    // from the map do not break the jamo string.
    List<String> tUnits = jamoUnits(qwertyToHangul(eb.toString()).replaceAll("\\s", ""));
    Set<Integer> tBounds = new HashSet<>();
    tBounds.add(0);
    p = 0;
    for (String u : tUnits) tBounds.add(p += u.length());

    return new Views(raw, joined, lat, squeeze(lat), tokens, ko, String.join("", units), bounds, String.join("", tUnits), tBounds);
  }

  // 자모 매치는 음절 유닛 경계에 정렬됐을 때만 인정
  private static boolean inJamo(String j, Set<Integer> bounds, String w) {
    // Each occurrence is tried in turn and accepted only if both its start and its end fall on
    // unit boundaries. With bounds {0, 3, 5}, a match at offset 1 is rejected, so a word can only
    // cover whole syllables.
    for (int i = j.indexOf(w); i >= 0; i = j.indexOf(w, i + 1)) if (bounds.contains(i) && bounds.contains(i + w.length())) return true;
    return false;
  }

  static boolean hit(Views v, String w, boolean wordOnly) {
    // The word's script picks the views below: mixed Korean and Latin, bare jamo, Korean
    // syllables, Latin, or neither.
    boolean hasKo = false, hasLat = false, onlyJamo = true;
    for (int i = 0; i < w.length(); i++) {
      char c = w.charAt(i);
      if (isKo(c)) hasKo = true;
      if (isLatin(c)) hasLat = true;
      if (!isJamo(c)) onlyJamo = false;
    }
    if (hasKo && hasLat) return v.joined().contains(w);
    if (hasKo) {
      if (onlyJamo) return v.ko().contains(w) || v.joined().contains(w);
      if (v.ko().contains(w)) return true;
      // 음절 단어는 자모열로 풀어 본문과 쿼티 입력에서 찾는다
      String wj = String.join("", jamoUnits(w));
      // The keyboard reading is searched only for words of at least two code points and only when
      // it is long enough to hold the word, so a one-syllable word is never looked up there.
      return inJamo(v.jamo(), v.bounds(), wj)
          || (w.codePointCount(0, w.length()) >= 2 && v.typed().length() >= wj.length()
              && inJamo(v.typed(), v.tBounds(), wj));
    }
    if (hasLat) {
      if (wordOnly) {
        // Besides an exact token, a token whose repeated letters squeeze down to the word, or the
        // word with one trailing "s", counts as a match.
        for (String t : v.tokens()) if (t.equals(w) || squeeze(t).equals(w) || t.equals(w + "s")) return true;
        return false;
      }
      // Compares the raw Latin view with the word, and the squeezed view with the squeezed word,
      // so doubled letters in either side do not prevent a match.
      return v.lat().contains(w) || v.latShort().contains(squeeze(w));
    }
    // For words with neither Hangul nor a–z, such as other scripts or digits, both joined (allow
    // removed) and the raw text stripped of non-letters (allow kept) are searched.
    return v.joined().contains(w) || NON_WORD.matcher(v.raw()).replaceAll("").contains(w);
  }
}
