package ru.lanlaren.acontact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for the SDK-specific accessors. Lists and lookup maps live in static fields shared by the
 * single instance from getInstance.
 */
abstract class ContactAccessor {
    /** Projection used for displaying the contact list. */
    public static String[] PEOPLE_PHONE_PROJECTION = null;
    /** Sort order for the contact list. */
    public static String PEOPLE_SORT = null;

    /** Projection used for the History-list */
    public static String[] CALL_LOG_PROJECTION = null;

    public static String CONTACT_DISPLAY_NAME_FIELD = null;
    public static String[] MATRIX_PROJECTION = null;

    public static boolean bLoadOrgAndTitle = false;
    public static boolean bUseNamesSIMInHistoryValue = false;

    public static ArrayList<BaseListItemClass> alContacts = null;
    public static ArrayList<BaseListItemClass> alFavorites = null;
    public static ArrayList<BaseListItemClass> alHistory = null;
    public static ArrayList<CallogDateSectionsInfo> alListSections = null;

    public static HashMap<String, ContactsNumbersInfo> mapContactsNumbers = null;
    public static String[] OrgAndTitleArray = null;
    public static boolean[] ContactGroupArray = null;
    public static HashMap<String, LookupKeyInfo> mapLookupkeys = null;

    public static long iMinContactID = 0;
    public static long iMaxContactID = 0;

    public static long iMinSimID = 0;
    public static long iMaxSimID = 0;

    /**
     * Static singleton instance of {@link ContactAccessor} holding the
     * SDK-specific implementation of the class.
     */
    static private ContactAccessor sInstance;

    static private String searchAlphabet;
    static private String searchKeys;
    /** Content resolver used to access Contacts information */
    ContentResolver myContentResolver;

    /**
     * Alphabet and keys are matched by index: the letter at position i becomes the key at position
     * i, so keys must be at least as long as the alphabet. Call this before any key conversion,
     * because the converters read these fields.
     */
    public void SetAlphabet(String _Alphabet, String _Keys) {
        //Клиент должен разместить строку алфавита,
        //из которого будем формировать строки-ключи
        searchAlphabet = _Alphabet;
        //На выходе - строка цифр-кодов алфавита
        searchKeys = _Keys;
    }

    /**
     * Maps one character to its key. The lookup ignores case, and a character absent from the
     * alphabet becomes a space. '+' is kept as is, and a space is kept directly only in search
     * mode 1.
     */
    private static char LetterToKey(char charLetter) {
        //Проверяем наличие в стоп-листе и в списке доступных для поиска символов
        if (charLetter == '+') {
            charLetter = '+'; //Однозначно в стоп-лист!
        } else if (charLetter == ' ' && aContactActivity.matchSearchType == 1) {
            charLetter = ' ';
        } else {
            //Для всех символов
            int iRetValue = searchAlphabet.indexOf(Character.toLowerCase(charLetter));
            charLetter = (iRetValue == -1) ? ' ' : (searchKeys.charAt(iRetValue));
        }

        return charLetter;

    }

    /**
     * Заменяет все заданные буквы на числа в строке (нужно для строки поиска)
     */
    public static String StringToKey(String str) {
        // null gives an empty key, not an exception.
        if (str == null) {
            return "";
        }
        // The result always has one key per input character.
        String strTemp = "";
        int nLen = str.length(); //Длина нашего текста
        //Переводим текст в цифры
        for (int i = 0; i < nLen; i++) {
            char charLetter = str.charAt(i);
            //Обрабатываем полученную букву
            charLetter = LetterToKey(charLetter);
            //Присоединяем символ к результирующей строке
            strTemp += charLetter;
        }
        return strTemp; // Переводим значения используя уже заданные буквы алфавита
    }

    /**
     * Преобразует строку в коды и ее части, пословно, в строки из цифр. Дальше
     * следует позиционный список из пар чисел: начало слова, конец слова. Рзделитель
     * для начала-конца ",", пары разделены ".".Разделитель ключа - "|"
     */
    public static String SmartStringToKey(String strText) {
        // Output is word pairs "start,end." then "|" then the keys. Example: "John Smith" gives
        // "0,4.5,10.|" plus ten keys, with the space at index 4. The positions index the key
        // string, which has the input's length.
        if (strText == null) {
            return "";
        }
        String strTemp = "";
        String strTemp1 = "";
        int nLen = strText.length(); //Длина нашего текста
        int iStartPos = 0;
        for (int i = 0; i < nLen; i++) {
            char charLetter = strText.charAt(i);
            //Далее генерируем разделённые списки поисковых строк-ключей
            //Смотрим что представляет собой полученный символ
            if (" !?,.^@$&()-_=;':\"/\\%{}[]".indexOf(charLetter) >= 0) {
                //Если это разделитель слов в фамилии
                if (i - iStartPos > 0) {
                    // A word is closed only if it is not empty, so a run of separators adds no
                    // empty pairs.
                    strTemp1 += String.valueOf(iStartPos) + "," + String.valueOf(i) + ".";//Если это новое слово  - запишем его начало в номер-ключ
                }
                iStartPos = i + 1; //следующий стартует со следующего после разделителя символа
                strTemp += ' '; //Заносим вместо разделителя пробел
            } else if (Character.isDigit(charLetter)) {
                //Если это цифра в номере
                if (i - iStartPos > 0) {
                    strTemp1 += String.valueOf(iStartPos) + "," + String.valueOf(i) + ".";//Если это новое слово  - запишем его начало в номер-ключ
                    // A digit closes the word before it, so every digit after the first in a row
                    // is a one-character word: "12" gives "0,1.1,2.".
                    iStartPos = i;  //текущий стартует на этой цифре,она будет первая
                }
                //Цифра переносится без изменений
                strTemp += charLetter;
            } else {
                //Если текущая буква - это непробельный символ
                if (Character.isUpperCase(charLetter)) {//Если это заглавная буква
                    // A capital splits words inside a name: "McKay" gives "0,2.2,5.".
                    if (i - iStartPos > 0) {
                        strTemp1 += String.valueOf(iStartPos) + "," + String.valueOf(i) + ".";//Если это новое слово  - запишем его начало в номер-ключ
                        iStartPos = i;  //текущий стартует на этой букве,она будет первая
                    }
                }
                //Заменяем букву на цифру из таблицы
                int iRetValue = searchAlphabet.indexOf(Character.toLowerCase(charLetter));
                strTemp += (iRetValue == -1) ? ' ' : searchKeys.charAt(iRetValue);
            }
        }

        // Closes the last word when the text does not end in a separator.
        if (nLen - iStartPos > 0) {
            strTemp1 += String.valueOf(iStartPos) + "," + String.valueOf(nLen) + ".";//Последнее слово фразы
        }
        return strTemp1 + "|" + strTemp;
    }

    /**
     * Ищет осмысленные вариации шаблона строки в другой строке по позиционной
     * информации обеих строк. Строка сравнения содержит позиционный список из пар
     * чисел: начало слова, конец слова. Рзделитель для начала-конца ",", пары
     * разделены ".".
     *
     * @param strSearchValue - строка-ключ, полученная из SmartStringToKey
     * @param strSearchedValue - шаблон поиска
     * @return позиции совпадений, пустая строка если совпадений нет
     */
    public static String SmartFindMatch(String strSearchValue, String strSearchedValue) {
    	// strSearchValue must contain '|', as SmartStringToKey builds it. An empty pattern, a key
    	// shorter than 3 characters, or a pattern longer than the whole key gives no match.
    	int nFindLen = strSearchedValue.length();
    	if (nFindLen == 0) {
    		return "";
    	}
    	int nSrchLen = strSearchValue.length();
    	if (nSrchLen < 3) {
    		return "";
    	}
    	if (nFindLen > nSrchLen) {
    		return "";
    	}
    	return SmartSearch(strSearchValue.substring(strSearchValue.indexOf('|') + 1), //Строка с цифрами
    			strSearchValue.substring(0, strSearchValue.indexOf('|')), //Строка с позициями
    			strSearchedValue);//Строка для поиска
    }

    //Searches the first matches of all k-chars substrings from the beginning of the pattern,
    //in the all words, in the all strings (The most perfect match, but not absolute perfect)
    private static String SmartSearch(String strDigits, String strPos, String strPattern) {
        // Greedy search. It first tries the whole pattern as a prefix of a word. If that fails, it
        // drops one digit at a time from the end, and the dropped tail must then match,
        // recursively, in later words. Result pairs are start and length. Example: keys "564
        // 7648", positions "0,3.4,8.", pattern "5676": "5676" and "567" fail, "56" matches word 0,
        // and tail "76" matches word 4, giving "0,2.4,2.".
        String strTemp = "";
        String strWord;
        String strPatternB = strPattern; //Begin substring of the pattern
        String strPatternE = ""; //End substring of the pattern
        String strTempPos;
        int iStartPos, iEndPos;
        boolean bCont = false; //Boolean variable for define match in the substring
        int iLenB = strPattern.length();// Current border in the pattern
        int iLenW; //Length of the begin substring of the pattern
        int iLenP; //Length of current word of the strDigits
        // Returns "" once the prefix has been cut down to nothing.
        while ((strPatternB.length() > 0) && (!bCont)) {
            iLenW = strPatternB.length();
            //Compute start and end point for current pattern substrings
            strTempPos = strPos; //Coordinates of all words in the digits string
            while (strTempPos.length() > 0) {
                //Get coordinate of the word by the word from the digits string
                iStartPos = Integer.valueOf(strTempPos.substring(0, strTempPos.indexOf(',')));
                iEndPos = Integer.valueOf(strTempPos.substring(strTempPos.indexOf(',') + 1, strTempPos.indexOf('.')));
                strTempPos = strTempPos.substring(strTempPos.indexOf('.') + 1); 
                strWord = strDigits.substring(iStartPos, iEndPos); //Word from digits string
                iLenP = strWord.length();
                if ((iLenP >= iLenW) && (strWord.indexOf(strPatternB) == 0)) {
                    if (strPatternE.length() > 0) {
                        //The rest of the pattern must match in the following words
                        String sMatches = SmartSearch(strDigits, strTempPos, strPatternE);
                        if (sMatches.length() > 0) {
                            strTemp = String.valueOf(iStartPos) + "," + String.valueOf(iLenW) + "." + sMatches;
                            bCont = true;
                        }
                    } else {
                        strTemp = String.valueOf(iStartPos) + "," + String.valueOf(iLenW) + ".";
                        bCont = true;
                    }
                }

                // The first word that fully succeeds ends the scan.
                if (bCont) {
                    break;
                }
            }

            if (!bCont) {
                //No matches - cut one digit from right border of the pattern
                iLenB--;
                strPatternE = strPattern.substring(iLenB);
                strPatternB = strPattern.substring(0, iLenB);
            }
        }
        return strTemp;
    }

    /**
     * Searches the keys of the pattern in the key string
     *
     * @param ListNumber - key string
     * @param filter - search key
     * @param Smart - match at any position
     * @return - position of the match, -1 if not matches
     */
    public static int FindMatch(String ListNumber, String filter, boolean Smart) {
    	//Validate input parameters and calculate lenth
    	int filterLen = filter.length();
    	// An empty filter gives -1, not 0.
    	if (filterLen == 0) {
    		return -1;
    	}
    	int ListNumberLength = ListNumber.length();
    	if ((ListNumberLength == 0) || (filterLen > ListNumberLength)) {
    		return -1;
    	}
    	int filterPos = -1;
    	//Be simple with rule: begin number = begin word
    	if (!Smart && (aContactActivity.matchSearchType != 2)) {
    		//Проверка на первые вхождения
    		int maxStartPos = (ListNumberLength - filterLen);
    		int positionInWord = filterPos;
    		do {
    			positionInWord = ListNumber.indexOf(filter, positionInWord + 1);
    			// A hit at index 0 leaves the loop with 0, which is returned as a match at the
    			// start.
    			if (positionInWord > 0) {
    				//Первое вхождение ищется по началу слова
    				if (ListNumber.charAt(positionInWord - 1) == ' ') {
    					return positionInWord;
    				}
    				// Hits inside a word are skipped. The scan gives -1 once the next search start
    				// would reach maxStartPos.
    				if (positionInWord + 1 >= maxStartPos) {
    					positionInWord = -1;
    				}
    			}
    		} while (positionInWord > 0);
    		filterPos = positionInWord;
    	} else {//for all other cases smart search possition is required
    		// Smart mode or search type 2 returns the first occurrence at any position.
    		filterPos = ListNumber.indexOf(filter);
    	}
        return filterPos;
    }

    /**
     * Returns the ItemIDs of history rows in the top row's group range that share its iGroupItem,
     * each followed by a comma, e.g. "12,15,". An empty list or an out-of-range index gives a lone
     * ",".
     */
    public static String GetCalllogItemsCollapsed(int iTopItemIdx) {
        int nItems = alHistory.size();
        if ((nItems <= 0) || (iTopItemIdx < 0) || (iTopItemIdx >= nItems)) {
            return ",";
        }
        String asResult = "";
        BaseListItemClass alTopItem = alHistory.get(iTopItemIdx);
        int is = alTopItem.iGroupStart;
        int ie = alTopItem.iGroupEnd;
        BaseListItemClass alItem;
        int iGroupItem = alTopItem.iGroupItem;
        for (int iIdx = is; iIdx <= ie; iIdx++) {
            alItem = alHistory.get(iIdx);
            if (alItem.iGroupItem == iGroupItem) {
                asResult += alItem.ItemID + ",";
            }
        }
        return asResult;
    }

    static class ContactsNumbersInfo {
        public int PHOTO_ID;
        public int CONTACT_ID;
        public String CONTACT_DISPLAY_NAME;
        public String CONTACT_PHONE_NUMBER;
        public String CONTACT_PHONE_TYPE;
        public String CONTACT_PHONE_LABEL;

        public ContactsNumbersInfo(int contact_id, int photo_id, String display_name, String phone_number, String phone_type, String phone_label) {
            PHOTO_ID = photo_id;
            CONTACT_ID = contact_id;
            CONTACT_DISPLAY_NAME = display_name;
            CONTACT_PHONE_NUMBER = phone_number;
            CONTACT_PHONE_TYPE = phone_type;
            CONTACT_PHONE_LABEL = phone_label;
        }

    }

    static class LookupKeyInfo {
        public long CONTACT_ID;

        public LookupKeyInfo(long contact_id) {
            CONTACT_ID = contact_id;
        }

    }

    /**
     * The base versions do nothing and return null or an empty array; subclasses override them.
     */
    public Cursor ReloadListItems(String strMask, int iCurrentViewMode) {
        return null;
    }

    /**
     * Load contacts list
     */
    public void LoadContactsList() {
    }

    public void LoadFavoritesList() {
    }

    public void LoadHistoryList() {
    }

    public void LoadHistoryList(boolean bModeAddNew) {
    }

    public void setContentResolver(ContentResolver cr) {
        myContentResolver = cr;
    }

    public void getContactsOrganizationAndWork() {
    }

    public void getContactsNumbersParameters() {
    }

    public void setQueryStrings() {
    }

    public String[] LoadGroupsList() {
        return new String[0];
    }

    public void GroupCalllogItems(ArrayList<BaseListItemClass> alList, int iGroupMode) {
    }

    public void LoadGroupItems() {
    }

    /**
     * Accessor method for the ContactAccessor instance.
     *
     * @param cr
     *            The content resolver used by the ContactAccessor.
     */
    public synchronized static ContactAccessor getInstance(ContentResolver cr) {
        String className;
        // Build.VERSION.SDK is a string, so it is parsed first. Below 5 the older accessor is
        // used.
        if(Integer.parseInt(Build.VERSION.SDK) < 5) {
            className = "ru.lanlaren.acontact.ContactAccessorSdk3_4";
        } else { // implied if (Build.VERSION.SDK >= 5)
            className = "ru.lanlaren.acontact.ContactAccessorSdk5";
        }
        // Find the SDK-specific accessor, or throw if not found
        if (sInstance == null) {
            // The class is loaded by name, so only the chosen implementation is ever loaded. Any
            // failure to load or build it becomes an IllegalStateException.
            try {
                Class<? extends ContactAccessor> clazz =
                    Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The resolver is set only on first creation. Later calls return the same instance and
            // ignore cr.
            sInstance.setContentResolver(cr);
        }
        return sInstance;
    }

    public abstract String[] MakeContactPhoneNumberList(String aContactID, String aContactPhoneNumbers, Context context);

}
