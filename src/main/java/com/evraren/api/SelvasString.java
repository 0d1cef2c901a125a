/*
 * Turns a numeric message id into user-facing text in one of fourteen language tables. Each public
 * int constant is a position shared by every private String array, so one id selects the same
 * message in every language. getString reads the internal language from the SelvasUserInfoClass
 * singleton on each call and picks an array by the first language code that value contains. It
 * then indexes that array directly with the id. A null or unmatched language value, or any
 * exception during the lookup, falls back to the English array; the arrays are final and only
 * read, so calls share no mutable state here.
 */
package com.evraren.api;

import com.evraren.internal.info.SelvasUserInfoClass;

/**
 * Holds only static data and one static lookup. Callers pass one of the constants below to
 * getString and never touch the arrays, which are private.
 */
public class SelvasString{
	/**
	 * Ids run contiguously from 0 to 44 and getString uses them unchanged as array indexes. Each
	 * value must therefore equal the position of its message in all fourteen arrays. Adding an id
	 * means adding an entry at that same position in every array; a table one entry short throws
	 * for the new id whenever its language is selected.
	 */
	public static final int se_str_OK							= 0;
	public static final int se_str_CANCEL						= 1;
	public static final int se_str_ERROR						= 2;
	public static final int se_str_CLOSE						= 3;
	public static final int se_str_RETRY						= 4;
	public static final int se_str_CANNOT_SEND_SMS				= 5;
	public static final int se_str_SUCCESS_SEND_SMS				= 6;
	public static final int se_str_FAIL_SEND_SMS				= 7;
	public static final int se_str_CHECK_USIM					= 8;
	public static final int se_str_INVALID_PARAMETER			= 9;
	public static final int se_str_USER_CANCEL					= 10;
	public static final int se_str_REQUEST_IN_PROGRESS			= 11;
	public static final int se_str_UNKNOWN_ERROR				= 12;
	public static final int se_str_HTTP_REQUEST_FAIL			= 13;
	/**
	 * Index 14 holds a %1$d placeholder in every table, for example "Page loading error. (Error
	 * code:%1$d)" in en. getString returns the text unformatted, so an integer must be substituted
	 * with String.format or similar before the text is shown.
	 */
	public static final int se_str_WEBVIEW_ERROR_MSG			= 14;
	public static final int se_str_CAMERA						= 15;
	public static final int se_str_GALLERY						= 16;
	public static final int se_str_DELETE						= 17;
	
	/**
	 * Ids 18 to 20 sit after a blank line but continue the numbering without a gap. The index
	 * order, not the grouping in the source, is what the tables must follow.
	 */
	public static final int se_str_REQUEST_SUCCESS				= 18;
	public static final int se_str_RESEND_AUTH_EMAIL				= 19;
	public static final int se_str_RESEND_AUTH_EMAIL_MSG				= 20;
	
	public static final int se_str_NETWORK_ERROR				= 21;
	/**
	 * Ids 22 to 25 map to the same four English sentences in every table. These ids therefore read
	 * identically whatever language getString selects.
	 */
	public static final int gamehelper_sign_in_failed		 		= 22;
	public static final int gamehelper_app_misconfigured		 	= 23;
	public static final int gamehelper_license_failed		 		= 24;
	public static final int gamehelper_unknown_error		 		= 25;
	
	public static final int se_str_CAUTION              		 	= 26;
	/**
	 * Index 27 holds a %s placeholder in every table, for example "There is a data associated with
	 * (%s)." in en. Like index 14, it is returned raw and needs a string argument supplied by the
	 * caller before display.
	 */
	public static final int se_str_desc_CHANGE_ACCOUNT_1	 	= 27;
	public static final int se_str_desc_CHANGE_ACCOUNT_2	 	= 28;
	public static final int se_str_CANCEL_CHANGE_ACCOUNT	 	= 29;
	
	public static final int se_str_BLOCKED_NUMBER	         	= 30;
	public static final int se_str_IAB_NOT_INT	         		= 31;
	public static final int se_str_GP_NOT_INT	         		= 32;
	public static final int se_str_GP_LOGIN_SUCCESS     		= 33;
	public static final int se_str_GP_LOGIN_FAIL     			= 34;
	public static final int se_str_EVENT_DO_NOT_SHOW_TODAY     	= 35;
	public static final int se_str_EVENT_LIST_TITLE     		= 36;
	
	/**
	 * Ids 37 to 44 are resolved purely by position, so the en table shows what each one yields.
	 * For example, id 38 gives "Please sign in again to load your game data.", id 39 gives
	 * "Restore your data" and id 40 gives "Continue the current game". Check the table, not the
	 * constant name, when choosing one of these.
	 */
	public static final int se_str_CONNECT_OTHER_GP     		= 37;
	public static final int se_str_GP_FORCE_LOGIN     			= 38;
	public static final int se_str_LOAD_GP_DATA     			= 39;
	public static final int se_str_CANCLE_GP_CONECT     		= 40;
	public static final int se_str_GP_CONECT_TITLE     			= 41;
	public static final int se_str_PREV_ACCOUNT_CONTENT			= 42;
	public static final int se_str_USE_PREV_ACCOUNT				= 43;
	public static final int se_str_CREATE_NEW_ACCOUNT			= 44;
		


	/**
	 * Korean table with 45 entries in id order. Its positions 22 to 25 hold the shared English
	 * sentences and position 27 carries the %s placeholder. getString reaches it when the language
	 * value contains "ko", which is the first code tested.
	 */
	private static final String[] ko = {
		"확인", "취소", "에러", "닫기", "재시도", 
		"SMS를 보낼 수 없는 단말입니다.", 
		"SMS 보내기 성공", 
		"SMS 보내기 실패",
		"USIM을 확인해주세요.",
		"파라미터 정보가 부족하거나 잘못되었습니다.",
		"사용자 취소",
		"요청이 처리중입니다.", 
		"알 수 없는 오류가 발생하였습니다.",
		"서버에 연결할 수 없습니다.",
		"페이지 로딩중 오류가 발생을 하였습니다(오류코드:%1$d)",
		"사진촬영", 
		"앨범에서 사진선택", 
		"삭제",
		"시스템 요청 성공",
		"인증 메일 재발송",
		"이메일 계정확인을 위한 메일을 재발송 하시겠습니까?",
		"네트워크 오류가 발생을 하였습니다",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "주의",
        "(%s)에 기존 플레이 데이터가 저장되어 있습니다. 저장된 데이터를 불러오시겠습니까?\n\n*현재 진행중인 플레이 데이터는 삭제 됩니다.",
        "지금 로그인이 진행된 계정에 기존 플레이 데이터가 저장되어 있습니다. 저장된 데이터로 플레이 하시겠습니까?\n\n*현재 플레이 중인 데이터는 삭제 됩니다.",  
        "계정 이메일 변경 취소",	
        "유효하지 않은 전화번호 입니다." ,
        "IAB가 초기화 되지 않앗습니다.",
        "Google Play Game 이 초기화 되지 않았습니다.",
        "Google Play Game 로그인 성공.",
        "Google Play Game 로그인 실패.",
        "오늘은 그만보기",
        "이벤트",
        "다른계정으로 로그인",
        "원활한 게임 진행을 위하여 Google Play Game 로그인이 필요합니다.",
    	"저장된 데이터 불러오기",	
    	"진행중인 게임 이어하기",	
    	"계정 연결",
    	"기존의 플레이 데이터가 저장되어 있습니다. 저장된 데이터를 불러오시겠습니까?\n* 새로 계정을 생성하면 기존 데이터는 삭제됩니다.",
    	"기존 데이터 사용",
    	"새 계정 생성",
    };

	/**
	 * English table and the fallback for every path that finds no better match. It is used for a
	 * null language value, for a value containing none of the thirteen other codes, and inside the
	 * catch block. Because of that last use, it must have an entry for every id, or the fallback
	 * itself throws.
	 */
	private static final String[] en = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "No more notifications for today",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Chinese table, chosen for any value containing "zh", so regional variants such as "zh-CN"
	 * and "zh-TW" both land here. It follows the same 45 positions as the Korean table.
	 */
	private static final String[] zh = {
		"确认", "取消", "错误", "关闭", "重试", 
		"无法发送SMS的终端", 
		"成功发送SMS", 
		"发送SMS失败",
		"请重新确认USIM",
		"缺少参数或错误",
		"用户取消",
		"正在处理请求", 
		"发生未知错误",
		"无法连接到服务器",
		"加载页面中发生了错误(错误代码:%1$d)",
		"拍照", 
		"图库中选择照片", 
		"删除",
		"系统请求成功",
		"重新发送认证邮件",
		"再次发送认证邮件",
		"发生网络错误",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "注意",
        "(%s)中保存了游戏数据。是否读取游戏数据？\n\n*将删除当前数据",
        "当前账号存储了之前游戏数据。是否用保存的数据进行游戏？\n\n即将删除运行中的游戏数据。", 
        "取消修改邮箱",
        "无效的电话号码",
        "IAB未初始化",
        "Google Play Game\u00a0未初始化",
        "Google Play Game 登录成功",
        "Google Play Game 登录失败",
        "今天不再顯示",
        "活动",
        "其他账户登录",
        "享受更流畅的服务，需要登录Google Play Games。",
        "读取游戏数据",
        "继续上一次",
        "连接账户",
        "已有之前游戏的数据，是否要读取？\n* 如果新创建新的账号，原有的游戏数据会删除。",
        "原有数据",
        "创建新账号"
	};
	
	/**
	 * Japanese table, chosen for values containing "ja" once the "ko" and "zh" tests have failed.
	 * The order and placeholder positions match the other tables.
	 */
	private static final String[] ja = {
		"確認", "キャンセル", "エラー", "閉じる", "再試行", 
		"SMSを送信できない端末です。", 
		"SMS転送完了", 
		"SMS送信失敗",
		"USIMを確認してください。",
		"パラメータ情報が不足しているか、誤りがあります。",
		"使用者キャンセル",
		"リクエストを処理中です。", 
		"不特定エラーが発生しました。",
		"サーバーに接続できません。",
		"ページのローディング中にエラーが発生しました。（エラーコード:%1$d）",
		"撮影", 
		"アルバム", 
		"削除",
		"システムリクエスト成功",
		"認証Email再試行",
		"Emailアカウント確認のためにEmailを再送信しますか？",
		"ネットワークエラー発生しました。",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "注意",
        "(%s)に既存プレイデータが保存されています。保存したデータを読み込みますか？\n\n※現在、プレイ中のデータは削除されます。", 
        "現在ログインされているアカウントに既存プレイデータが保存されています。保存したデータでプレイしますか？\n\n現在、プレイ中のデータは削除されます。",
        "アカウントEmail変更をキャンセル",
        "有効ではない電話番号です。",
        "IABが初期化されていません。",
        "Google Play Gameが初期化されていません。",
        "Google Play Gameログイン成功",
        "Google Play Gameログイン失敗",
        "今日だけ閉じる",
        "イベント",
        "他のアカウントでログイン",
        "円滑なゲームプレイをするためにGoogle Play Gameログインが必要です。",
        "保存されているデータを読み込む",
        "プレイ中のデータで続ける",
        "アカウント連動",
        "既存プレイデータが保存されています。保存されたデータを読み込みますか？\n※新しいアカウントを生成すると既存データは削除されます。",
        "既存データを使用",
        "新しいアカウントを生成"
	};
	
	/**
	 * German table. Positions 28 and 42 to 44 carry the same English text as en, so those ids read
	 * in English even when German is selected.
	 */
	private static final String[] de = {
		"Bestätigen", "Abbrechen", "Fehler", "Schließen", "Wiederholen", 
		"Gerät unterstützt SMS nicht.", 
		"SMS-Versand abgeschlossen.", 
		"SMS-Versand fehlgeschlagen.",
		"Bitte überprüfe USIM",
		"Parameterinformationen sind unzureichend oder ungültig.",
		"Abbrechen durch Benutzer",
		"Anfrage wird bearbeitet.", 
		"Unbekannter Fehler",
		"Kann keine Verbindung zum Server herstellen",
		"Seiten-Ladefehler. (Fehlercode:%1$d)",
		"Ein Foto aufnehmen", 
		"Aus Album wählen", 
		"Löschen",
		"Systemanforderung erfolgreich",
		"Authentifizierungs-E-Mail erneut senden.",
		"Möchtest du die Authentifizierungs-E-Mail erneut senden?",
		"Es ist ein Netzwerkfehler aufgetreten.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Vorsicht",
        "Es wurden Daten für (%s) gefunden. Möchten Sie diese Daten wiederherstellen?\n\n*Ihr aktueller Spielstand wird gelöscht, wenn Sie Ja drücken.", 
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Wechsel der Konto-E-Mail abbrechen",
        "Ungültige Telefonnummer",
        "IAB wurde nicht initialisiert",
        "Google Play Game wurde nicht initialisiert",
        "Google Play Game-Anmeldung war erfolgreich",
        "Google Play Game-Anmeldung ist fehlgeschlagen",
        "Keine Benachrichtigungen für heute",
        "Ereignis",
        "Anderes Benutzerkonto anmelden",
        "Bitte melden Sie sich erneut an, um Ihre Spieldaten zu laden.",
        "Daten wiederherstellen",
        "Aktuelles Spiel fortsetzen",
        "Mit einem Benutzerkonto verbinden",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Italian table, reached only when none of "ko", "zh", "ja" or "de" appears in the language
	 * value. As in the German table, positions 28 and 42 to 44 hold English text.
	 */
	private static final String[] it = {
		"Conferma", "Elimina", "Errore", "Chiudi", "Riprova", 
		"Il dispositivo non supporta SMS.", 
		"Invio SMS completato.", 
		"Invio SMS fallito.",
		"Verificare USIM",
		"Informazioni parametro insufficienti o non valide.",
		"Annulla dall'utente",
		"Richiesta in corso.", 
		"Errore sconosciuto",
		"Impossibile connettersi al server",
		"Errore di caricamento della pagina. (Codice errore:%1$d)",
		"Scatta foto", 
		"Seleziona da Album", 
		"Cancella",
		"Richiesta di sistema avvenuta con successo",
		"Rinvia email di autenticazione.",
		"Vuoi inviare nuovamente l’email di autenticazione?",
		"Si è verificato un errore di rete.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Attenzione",
        "Ci sono dati associati a (%s). Vuoi ripristinare quei dati?\n\n*Se scegli sì, i dati della partita attuale verranno cancellati.",
        "Previous play data exists in an account you log in now. Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Annulla cambiamento account email",	
        "Numero di telefono non valido",
        "IAB non è stato inizializzato",
        "Google Play Game non è stato inizializzato",
        "Accesso a Google Play Game avvenuto con successo",
        "Accesso a Google Play Game non riuscito",
        "Non ci sono altre notifiche per oggi",
        "Evento",
        "Effettua il login su un conto diverso",
        "Accedi nuovamente per caricare i dati di gioco.",
        "Ripristina i tuoi dati",
        "Continua la partita attuale",
        "Connettiti ad un account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * French table with 45 entries in the shared order. Positions 28 and 42 to 44 hold English
	 * text; the placeholders at 14 and 27 keep the same form as in en.
	 */
	private static final String[] fr = {
		"Confirmer", "Annuler", "Erreur", "Fermer", "Réessayer", 
		"Le dispositif ne prend pas en charge les SMS.", 
		"L’envoi de SMS est achevé.", 
		"L’envoi de SMS a été échoué.",
		"Veuillez vérifier la carte USIM",
		"Les informations de paramètres sont insuffisantes ou non valides.",
		"Annulation par l’utilisateur",
		"Demande en cours de traitement.", 
		"Erreur inconnue",
		"Impossible de se connecter au serveur",
		"Erreur de chargement de la page. (Code d'erreur :%1$d)",
		"Prendre une photo", 
		"Sélectionner dans l’album", 
		"Effacer",
		"Requête système réussie",
		"Renvoyer l’e-mail d'authentification.",
		"Souhaitez-vous renvoyer l'e-mail d’authentification ?",
		"Une erreur de réseau s’est produite.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Prudence",
        "Des données sont associées à (%s). Voulez-vous les restaurer ?\n\n*Si vous choisissez de répondre oui, les données du jeu actuel seront supprimées.", 
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Annuler le changement de compte e-mail",
        "Numéro de téléphone invalide",	
        "L’IAB n'a pas été initialisé",
        "Google Play Game n'a pas été initialisé",
        "Connexion à Google Play Game réussie",
        "La connexion à Google Play Game a échoué",
        "Plus de notification aujourd'hui",
        "Événement",
        "Se connecter à un compte différent",
        "Veuillez vous connecter à nouveau pour charger vos données de jeu.",
        "Restaurer vos données",
        "Continuer le jeu actuel",
        "Se connecter à un compte",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Spanish table, selected by a value containing "es". Positions 28 and 42 to 44 are in
	 * English, matching the pattern of the German, Italian and French tables.
	 */
	private static final String[] es = {
		"Confirmar", "Cancelar", "Error", "Cerrar", "Vuelva a intentar", 
		"El dispositivo no es compatible con SMS.", 
		"Envío de SMS completo.", 
		"Envío de SMS ha fallado.",
		"Por favor compruebe USIM",
		"Información de parámetros es insuficiente o no válida.",
		"Cancelar por el usuario",
		"Petición en proceso.", 
		"Error desconocido",
		"No se puede conectar al servidor",
		"Error carga de página. (Código de error:%1$d)",
		"Tome foto", 
		"Seleccione del álbum", 
		"Borrar",
		"Sistema solicita éxito",
		"Reenvíe correo electrónico de autenticación.",
		"¿Quiere volver a enviar correo electrónico de autenticación?",
		"Se ha producido un error de red.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Precaución",
        "Hay datos asociados a (%s). ¿Quieres restaurar esos datos?\n\n* Si seleccionas sí, se borrarán los datos actuales del juego.", 
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancelar cambio de cuenta de correo electrónico",
        "Número de teléfono no válido",	
        "IAB no se ha iniciado",
        "Google Play Game no se ha iniciado",
        "Entrada con éxito en Google Play Game",
        "Fallo de Entrada en Google Play Game",
        "No más notificaciones por hoy",
        "Evento",
        "Iniciar sesión con una cuenta diferente",
        "Por favor, inicie la sesión de nuevo para cargar los datos del juego.",
        "Restaurar los datos",
        "Continuar con la partida actual",
        "Conectar a una cuenta",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table selected when the language value contains "tr" and none of the eight codes tested
	 * before it. Its text follows the en table position by position.
	 */
	private static final String[] tr = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table selected for values containing "pt", such as "pt-BR". Apart from position 35, every
	 * entry is the same text as in en.
	 */
	private static final String[] pt = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "Sem outras notificação por hoje",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table selected for values containing "pl". Position 35 is in Polish; every other entry is
	 * the same as in en.
	 */
	private static final String[] pl = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "Nie wyświetlaj już dziś więcej powiadomień",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table selected for values containing "nl". Only position 35 differs from en, holding Dutch
	 * text; the rest is English.
	 */
	private static final String[] nl = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "Geen notificaties meer voor vandaag",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table reached through the lowercase "id" test; the field itself is named in capitals. Only
	 * position 35 differs from en, holding Indonesian text.
	 */
	private static final String[] ID = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "Tidak ada notifikasi lagi untuk hari ini",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Table selected for values containing "ru", the last code tested. Position 35 is in Russian;
	 * the remaining entries match en.
	 */
	private static final String[] ru = {
		"Confirm", "Cancel", "Error", "Close", "Retry", 
		"Device does not support SMS.", 
		"SMS sending complete. ", 
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.", 
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo", 
		"Select from Album", 
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
        "The application is incorrectly configured. Check that the package name and signing certificate match the client ID created in Developer Console. Also, if the application is not yet published, check that the account you are trying to sign in with is listed as a tester account. See logs for more information.",
        "License check failed.",
        "Unknown error.",
        "Caution",
        "There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
        "Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
        "Cancel account email changing",
        "Invalid phone number",
        "IAB has not been initialized",
        "Google Play Game has not been initialized",
        "Google Play Game Login Succesful",
        "Google Play Game Login Failed",
        "Больше не показывать уведомления сегодня",
        "Event",
        "Login to a different account",
        "Please sign in again to load your game data.",
        "Restore your data",
        "Continue the current game",
        "Connect to an account",
        "Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
        "Use current data",
        "Create a new account"
	};
	
	/**
	 * Returns the message for id in the current internal language, falling back to English. The id
	 * must lie in 0 to 44. A negative or larger id fails the first array access, fails again at
	 * the English fallback in the catch block, and the exception then reaches the caller.
	 * Placeholders such as %1$d and %s are left in the returned text for the caller to fill.
	 */
	public static String getString(int id)
	{
		// Every branch and the catch block assign this before the return. Java's
		// definite-assignment check forces any new branch to set it as well.
		String strResult;
		// The try covers both the singleton call and the array access. An exception from either
		// one sends control to the English fallback instead of up to the caller.
		try
		{
			// The language is read again on every call rather than cached here. A change made
			// through SelvasUserInfoClass therefore affects the very next lookup.
			final String inlang = SelvasUserInfoClass.getInstance().getInternalLanguage();
			// Tested first so that the contains calls below never run on null. A null language
			// gives English without going through the catch path.
			if(inlang == null)
			{
				strResult = en[id];
			}
			else if(inlang.contains("ko"))
			{
				// Matching is a case-sensitive substring test tried in a fixed order, and the
				// first code found wins. "ko-KR" lands here, while "KO" matches none of the codes
				// and ends at the final English branch.
				strResult = ko[id];
			}
			else if(inlang.contains("zh"))
			{
				// Any value containing "zh" reaches this branch once "ko" has failed. "zh-TW" and
				// "zh-CN" both select the same Chinese table.
				strResult = zh[id];
			}
			else if(inlang.contains("ja"))
			{
				strResult = ja[id];
			}
			else if(inlang.contains("de"))
			{
				// Because this is a substring test, a value with "de" anywhere in it stops here
				// before it, fr, es and the later codes are tried.
				strResult = de[id];
			}
			else if(inlang.contains("it"))
			{
				// Tested before "id", so a value containing both "it" and "id" resolves to the
				// Italian table.
				strResult = it[id];
			}
			else if(inlang.contains("fr"))
			{
				strResult = fr[id];
			}
			else if(inlang.contains("es"))
			{
				// Trace for "es-ES": the ko, zh, ja, de, it and fr tests all fail, then
				// contains("es") succeeds and the Spanish entry at the given index is returned.
				strResult = es[id];
			}
			else if(inlang.contains("tr"))
			{
				// Reached only after eight failed tests. A value such as "tr-TR" gets the table
				// that follows en except at one position.
				strResult = tr[id];
			}
			else if(inlang.contains("pt"))
			{
				// "pt-BR" and "pt-PT" both match here, since only the two-letter substring is
				// checked.
				strResult = pt[id];
			}
			else if(inlang.contains("pl"))
			{
				// Selected for values containing "pl" that matched none of the ten earlier codes.
				strResult = pl[id];
			}
			else if(inlang.contains("nl"))
			{
				// Selected for values containing "nl", such as "nl-NL", after eleven failed tests.
				strResult = nl[id];
			}
			else if(inlang.contains("id"))
			{
				// The lowercase "id" test indexes the array named ID. It runs after every other
				// code except "ru", so an earlier match takes precedence over it.
				strResult = ID[id];
			}
			else if(inlang.contains("ru"))
			{
				// Last language test. "ru-RU" reaches it after twelve failed checks.
				strResult = ru[id];
			}
			else
			{
				// Any value containing none of the thirteen codes gets English. For example,
				// "en-US" and "vi" both end here.
				strResult = en[id];
			}
		}
		catch (Exception e)
		{
			// The stack trace goes to standard error and the exception is not rethrown. For
			// failures other than a bad id, the caller still receives text.
			e.printStackTrace();
			// When the failure came from the singleton lookup, this returns the English entry.
			// When it came from an id outside 0 to 44, the same index fails here too, and that
			// exception propagates because it is raised outside the try.
			strResult = en[id];
		}
		
		// The result comes straight from a table, so it may still contain %1$d or %s, depending on
		// the id.
		return strResult;
	}

}
